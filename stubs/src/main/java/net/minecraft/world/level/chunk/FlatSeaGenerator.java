// Stand-in host's overworld generator (no Minecraft counterpart): bedrock at the bottom, stone up to y 40, sand
// up to y 45, water up to y 62 (sea level 63, as in the vanilla overworld), one ocean biome.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

public class FlatSeaGenerator extends ChunkGenerator {
    public static final Codec<FlatSeaGenerator> CODEC = BiomeSource.f_47888_.fieldOf("biome_source")
            .xmap(FlatSeaGenerator::new, g -> g.f_62137_).codec();
    public static final int MIN_Y = -64, HEIGHT = 384, STONE_TOP = 40, SAND_TOP = 45, WATER_TOP = 62, SEA_LEVEL = 63;

    public FlatSeaGenerator() {
        this(new FixedBiomeSource(Biomes.holder(Biomes.OCEAN)));
    }

    public FlatSeaGenerator(BiomeSource biomes) {
        super(biomes);
    }

    /** The block this generator puts at height y. */
    public static BlockState blockAt(int y) {
        if (y == MIN_Y) return Blocks.f_50752_.m_49966_();
        if (y <= STONE_TOP) return Blocks.f_50069_.m_49966_();
        if (y <= SAND_TOP) return Blocks.f_49992_.m_49966_();
        if (y <= WATER_TOP) return Blocks.f_49990_.m_49966_();
        return Blocks.f_50016_.m_49966_();
    }

    @Override protected Codec<? extends ChunkGenerator> m_6909_() { return CODEC; }

    @Override
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random,
                                                    StructureManager structures, ChunkAccess chunk) {
        // Only y up to 62 is written, so a chunk starting at -64 gets bedrock at -64, stone to 40,
        // sand from 41 to 45 and water from 46 to 62; sections above stay unwritten and read as
        // air.
        for (int y = Math.max(MIN_Y, chunk.m_141937_()); y <= WATER_TOP && y < chunk.m_151558_(); y++) {
            BlockState state = blockAt(y);
            LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(y));
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) section.m_62991_(x, y & 15, z, state, false);
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * Carving, surface building and mob spawning do nothing in this generator.
     */
    @Override public void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
                                    StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) { }
    @Override public void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) { }
    @Override public void m_6929_(WorldGenRegion region) { }
    @Override public int m_6331_() { return HEIGHT; }
    @Override public int m_6337_() { return SEA_LEVEL; }
    @Override public int m_142062_() { return MIN_Y; }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Ocean-floor maps give 46, the first y above the sand; every other map gives 63, just
        // above the water.
        return type == Heightmap.Types.OCEAN_FLOOR || type == Heightmap.Types.OCEAN_FLOOR_WG ? SAND_TOP + 1 : WATER_TOP + 1;
    }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] column = new BlockState[level.m_141928_()];
        for (int i = 0; i < column.length; i++) column[i] = blockAt(level.m_141937_() + i);
        return new NoiseColumn(level.m_141937_(), column);
    }

    @Override
    public void m_213600_(List<String> info, RandomState random, BlockPos pos) {
        info.add("Flat sea: sea level " + SEA_LEVEL);
    }
}
