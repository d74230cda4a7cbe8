// Stand-in for net.minecraft.world.entity.PathfinderMob (written from the mod's calls): a mob that walks to places.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Adds nothing to Mob; Minecraft's class adds getWalkTargetValue and isPathFinding.
 */
public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
