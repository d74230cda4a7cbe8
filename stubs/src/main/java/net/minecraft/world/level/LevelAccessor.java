// Stand-in for net.minecraft.world.level.LevelAccessor (written from the mod's calls).
package net.minecraft.world.level;

public interface LevelAccessor extends net.minecraft.world.level.BlockGetter, net.minecraft.world.level.LevelHeightAccessor {
}
