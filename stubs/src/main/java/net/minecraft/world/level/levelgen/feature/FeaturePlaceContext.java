// Stand-in for net.minecraft.world.level.levelgen.feature.FeaturePlaceContext (written from the mod's calls):
// where and with what a feature is placed.
package net.minecraft.world.level.levelgen.feature;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class FeaturePlaceContext<FC extends FeatureConfiguration> {
    /**
     * topFeature is stored but has no getter here, unlike Minecraft's class, which exposes it as
     * topFeature().
     */
    private final Optional<?> topFeature;
    private final WorldGenLevel level;
    private final ChunkGenerator chunkGenerator;
    private final RandomSource random;
    private final BlockPos origin;
    private final FC config;

    public FeaturePlaceContext(Optional<?> topFeature, WorldGenLevel level, ChunkGenerator chunkGenerator,
                               RandomSource random, BlockPos origin, FC config) {
        this.topFeature = topFeature;
        this.level = level;
        this.chunkGenerator = chunkGenerator;
        this.random = random;
        this.origin = origin;
        this.config = config;
    }

    public WorldGenLevel m_159774_() { return level; } // level
    public ChunkGenerator m_159775_() { return chunkGenerator; } // chunkGenerator
    public RandomSource m_225041_() { return random; } // random
    public BlockPos m_159777_() { return origin; } // origin
    public WorldGenLevel level() { return level; }
    public RandomSource random() { return random; }
    public FC config() { return config; }
}
