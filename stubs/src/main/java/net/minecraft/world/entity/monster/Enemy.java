// Stand-in for net.minecraft.world.entity.monster.Enemy (written from the mod's calls): marks hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
