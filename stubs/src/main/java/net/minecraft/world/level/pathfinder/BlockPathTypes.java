// Stand-in for net.minecraft.world.level.pathfinder.BlockPathTypes (written from the mod's calls): what a path
// node is made of, with its default cost malus.
package net.minecraft.world.level.pathfinder;

public enum BlockPathTypes {
    BLOCKED(-1.0F), OPEN(0.0F), WALKABLE(0.0F), WATER(8.0F), DANGER_FIRE(8.0F), DAMAGE_FIRE(16.0F);

    private final float malus;

    BlockPathTypes(float malus) {
        this.malus = malus;
    }
}
