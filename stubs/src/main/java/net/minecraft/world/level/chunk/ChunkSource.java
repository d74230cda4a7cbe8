// Stand-in for net.minecraft.world.level.chunk.ChunkSource: the chunks of a level.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public abstract class ChunkSource {
    /** getChunkNow: the chunk if it is loaded (fully made), else null; never generates. */
    @Nullable
    public abstract LevelChunk m_7131_(int x, int z);

    /** The biome at a block position. */
    public Holder<Biome> biomeAt(BlockPos pos) { return Biomes.holder(Biomes.PLAINS); }
}
