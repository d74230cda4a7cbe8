// Stand-in for net.minecraft.world.level.chunk.ChunkAccess (written from the mod's calls).
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess implements net.minecraft.world.level.BlockGetter, net.minecraft.world.level.LevelHeightAccessor {
}
