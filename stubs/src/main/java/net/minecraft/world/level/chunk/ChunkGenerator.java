// Stand-in for net.minecraft.world.level.chunk.ChunkGenerator (written from the mod's calls): makes the terrain of
// a chunk (fillFromNoise, buildSurface) and decorates it (applyBiomeDecoration). A ServerLevel calls these when a
// chunk is first needed.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class ChunkGenerator {
    protected final BiomeSource f_62137_; // biomeSource

    public ChunkGenerator(BiomeSource biomeSource) {
        this.f_62137_ = biomeSource;
    }

    protected abstract Codec<? extends ChunkGenerator> m_6909_(); // codec

    public BiomeSource m_62218_() { return f_62137_; } // getBiomeSource

    /** applyCarvers: caves (none here). */
    public abstract void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
                                   StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step);

    /** buildSurface: the top layer of the terrain, after fillFromNoise. */
    public abstract void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk);

    /** spawnOriginalMobs: animals placed with a new chunk. */
    public abstract void m_6929_(WorldGenRegion region);

    public abstract int m_6331_(); // getGenDepth
    public abstract int m_6337_(); // getSeaLevel
    public abstract int m_142062_(); // getMinY

    /** fillFromNoise: writes the chunk's terrain into its sections. */
    public abstract CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random,
                                                             StructureManager structures, ChunkAccess chunk);

    /** getBaseHeight: the terrain height the generator would make in column (x, z). */
    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);

    /** getBaseColumn: the blocks the generator would make in column (x, z). */
    public abstract NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random);

    public abstract void m_213600_(List<String> info, RandomState random, BlockPos pos); // addDebugScreenInfo

    /** applyBiomeDecoration: features of the chunk, written through a region around it. */
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
    }

    /** getMobsAt: the mobs that may spawn naturally at a spot. */
    public WeightedRandomList<MobSpawnSettings.SpawnerData> m_223133_(Holder<Biome> biome, StructureManager structures,
                                                                       MobCategory category, BlockPos pos) {
        return WeightedRandomList.m_146332_();
    }

    /** createState: the structure placement state for a world. */
    public ChunkGeneratorStructureState m_255169_(HolderLookup<StructureSet> structureSets, RandomState random, long seed) {
        return ChunkGeneratorStructureState.m_255343_(random, seed, f_62137_, Stream.empty());
    }

    /** createStructures: structure starts of a chunk (none). */
    public void m_255037_(RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager structures,
                          ChunkAccess chunk, StructureTemplateManager templates) {
    }

    /** createReferences: structure references of a chunk (none). */
    public void m_223076_(WorldGenLevel level, StructureManager structures, ChunkAccess chunk) {
    }

    /** findNearestMapStructure: none. */
    @Nullable
    public Pair<BlockPos, Holder<Structure>> m_223037_(ServerLevel level, HolderSet<Structure> structures, BlockPos pos,
                                                       int searchRadius, boolean skipKnownStructures) {
        return null;
    }
}
