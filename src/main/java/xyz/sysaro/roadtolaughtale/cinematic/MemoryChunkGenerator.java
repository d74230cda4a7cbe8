/*
 * Builds chunk terrain only from the MemoryPlaza geometry. Chunks whose area touches the plaza
 * disk get their blocks written column by column from MemoryPlaza.blockAt, and every other chunk
 * is returned untouched. The carving, surface, decoration, structure and spawn hooks do nothing or
 * return empty results, so every placed block comes from the fill step. Height and noise-column
 * queries read the same geometry, so they agree with what was filled.
 */
package xyz.sysaro.roadtolaughtale.cinematic;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Generateur de la dimension des souvenirs : seule la plazza est posee, le reste est de l'air.
 * Pas de structures, pas de bruit.
 */
public class MemoryChunkGenerator extends ChunkGenerator {

    /**
     * Only the biome source is serialized; decoding rebuilds the generator through the
     * one-argument constructor, so the generator has no other state to save.
     */
    public static final Codec<MemoryChunkGenerator> CODEC = RecordCodecBuilder.create(instance -> instance.
            group(BiomeSource.f_47888_.fieldOf("biome_source").forGetter(c -> c.f_62137_))
            .apply(instance, MemoryChunkGenerator::new));

    public MemoryChunkGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    /**
     * Does nothing, like the other empty overrides below; generation adds no blocks beyond the
     * fill step.
     */
    @Override
    public void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
                          StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random,
                          ChunkAccess chunk) {
    }

    @Override
    public void m_6929_(WorldGenRegion region) {
    }

    /**
     * Empty list, so generation offers no spawn entries for any biome, category or position.
     */
    @Override
    public WeightedRandomList<MobSpawnSettings.SpawnerData> m_223133_(Holder<Biome> biome, StructureManager structures,
                                                                       MobCategory category, BlockPos pos) {
        return WeightedRandomList.m_146332_();
    }

    @Override
    public int m_6331_() {
        // Same value as MemoryPlaza.HEIGHT, the column size used by the fill loop and the noise
        // column.
        return 128;
    }

    @Override
    public int m_6337_() {
        // Equals MemoryPlaza.GROUND, the plaza's ground layer.
        return 64;
    }

    @Override
    public int m_142062_() {
        // Matches the base of the noise column built below, which starts at y = 0.
        return 0;
    }

    @Override
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random,
                                                     StructureManager structures, ChunkAccess chunk) {
        ChunkPos chunkPos = chunk.m_7697_();
        // Block coordinates of the chunk's corner; the loops add offsets 0 to 15 to get world x
        // and z.
        int baseX = chunkPos.m_45604_();
        int baseZ = chunkPos.m_45605_();

        // Hors de la plazza : rien a faire, le chunk reste vide (air).
        if (!MemoryPlaza.touches(baseX, baseZ)) {
            // Uses the nearest point of the 16x16 square, so a chunk starting at x = 64, z = 0 is
            // 64 blocks away (more than 62) and returns at once without scheduling any work.
            return CompletableFuture.completedFuture(chunk);
        }

        // Les sections sont verrouillees pendant l'ecriture.
        return CompletableFuture.supplyAsync(() -> {
            Heightmap oceanFloor = chunk.m_6005_(Heightmap.Types.OCEAN_FLOOR_WG);
            Heightmap worldSurface = chunk.m_6005_(Heightmap.Types.WORLD_SURFACE_WG);
            // Index of the section holding y = HEIGHT - 1. Sections 0 up to it are acquired before
            // writing. The finally block releases them even if blockAt throws.
            int topSection = chunk.m_151564_(MemoryPlaza.HEIGHT - 1);
            for (int i = 0; i <= topSection; i++) {
                chunk.m_183278_(i).m_62981_();
            }
            try {
                for (int lx = 0; lx < 16; lx++) {
                    for (int lz = 0; lz < 16; lz++) {
                        int x = baseX + lx;
                        int z = baseZ + lz;
                        for (int y = MemoryPlaza.BOTTOM; y < MemoryPlaza.HEIGHT; y++) {
                            BlockState state = MemoryPlaza.blockAt(x, y, z);
                            // Null means the position stays as the chunk already has it. Those
                            // states are neither written nor passed to the heightmaps.
                            if (state == null || state.m_60795_()) {
                                continue;
                            }
                            // y & 15 is the local height inside its section; for example, y = 65
                            // gives local 1.
                            chunk.m_183278_(chunk.m_151564_(y)).m_62991_(lx, y & 15, lz, state, false);
                            // Both heightmaps are updated per written block, so they stay
                            // consistent with the placed states.
                            oceanFloor.m_64249_(lx, y, lz, state);
                            worldSurface.m_64249_(lx, y, lz, state);
                        }
                    }
                }
            } finally {
                for (int i = 0; i <= topSection; i++) {
                    chunk.m_183278_(i).m_63006_();
                }
            }
            return chunk;
        }, Util.m_183991_());
    }

    @Override
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
    }

    @Override
    public ChunkGeneratorStructureState m_255169_(HolderLookup<StructureSet> structureSets,
                                                   RandomState random, long seed) {
        // Built with an empty stream, so there are no structure sets to place; the lookup passed
        // in is ignored.
        return ChunkGeneratorStructureState.m_255343_(random, seed, this.f_62137_, Stream.empty());
    }

    @Override
    public void m_255037_(RegistryAccess registries, ChunkGeneratorStructureState state,
                          StructureManager structures, ChunkAccess chunk,
                          StructureTemplateManager templates) {
    }

    @Override
    public void m_223076_(WorldGenLevel level, StructureManager structures, ChunkAccess chunk) {
    }

    @Override
    @Nullable
    public Pair<BlockPos, Holder<Structure>> m_223037_(ServerLevel level, HolderSet<Structure> structureSets,
                                                       BlockPos origin, int searchRadius,
                                                       boolean skipKnownStructures) {
        // No structure is ever found, whatever the search radius.
        return null;
    }

    /**
     * Only inGround is consulted, so houses, scaffold and cage never raise the reported height,
     * and the heightmap type is ignored. The value 65 is one above the GROUND surface block.
     */
    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Juste au-dessus du sol sur l'ile de la plazza, sinon le bas du monde.
        return MemoryPlaza.inGround(x, z) ? 65 : level.m_141937_();
    }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level,
                                 RandomState random) {
        // Array index equals y because the column starts at 0. Heights below BOTTOM, and positions
        // where blockAt gives null, get the default state of the fallback block.
        BlockState[] column = new BlockState[MemoryPlaza.HEIGHT];
        for (int y = 0; y < column.length; y++) {
            BlockState state = y >= MemoryPlaza.BOTTOM ? MemoryPlaza.blockAt(x, y, z) : null;
            column[y] = state != null ? state : Blocks.f_50016_.m_49966_();
        }
        return new NoiseColumn(0, column);
    }

    @Override
    public void m_213600_(List<String> info, RandomState random, BlockPos pos) {
        // Adds one fixed line to the info list, whatever the position.
        info.add("Souvenirs : Loguetown");
    }
}
