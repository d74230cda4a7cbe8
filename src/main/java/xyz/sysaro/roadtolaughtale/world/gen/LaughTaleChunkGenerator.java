/*
 * Fills each chunk from LaughTaleTerrain, which supplies a surface height and a block for any
 * position, and hands decoration to LaughTaleDecorator. Chunk filling first measures every
 * column's surface to know how many sections to lock, then writes blocks up to the higher of the
 * surface and sea level 62. Height and base-column queries read the same terrain functions, so
 * they agree with the filled chunks. Carvers, surface rules, structures and natural mob spawns are
 * all disabled.
 */
package xyz.sysaro.roadtolaughtale.world.gen;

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
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Generateur de chunks de la Laugh Tale (voir {@link LaughTaleTerrain}).
 * Niveau de la mer a y=62 ; aucune structure ni apparition naturelle de mobs.
 */
public class LaughTaleChunkGenerator extends ChunkGenerator {
    public static final Codec<LaughTaleChunkGenerator> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(BiomeSource.f_47888_.fieldOf("biome_source")
                            .forGetter(gen -> gen.f_62137_))
                    .apply(instance, LaughTaleChunkGenerator::new));

    public LaughTaleChunkGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    @Override
    public void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
                          StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {
    }

    @Override
    public void m_6929_(WorldGenRegion region) {
    }

    @Override
    public WeightedRandomList<MobSpawnSettings.SpawnerData> m_223133_(
            Holder<Biome> biome, StructureManager structures, MobCategory category, BlockPos pos) {
        // Every position and category gets the empty list, so no mob spawns from the biome.
        return WeightedRandomList.m_146332_();
    }

    @Override
    public int m_6331_() {
        return 256;
    }

    @Override
    public int m_6337_() {
        // The same 62 is used as the water top in chunk filling and in height queries.
        return 62;
    }

    @Override
    public int m_142062_() {
        return 0;
    }

    @Override
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random,
                                                    StructureManager structures, ChunkAccess chunk) {
        // Runs on the game's shared background executor; the executor argument is unused.
        return CompletableFuture.supplyAsync(() -> {
            ChunkPos chunkPos = chunk.m_7697_();
            int baseX = chunkPos.m_45604_();
            int baseZ = chunkPos.m_45605_();
            Heightmap oceanFloor = chunk.m_6005_(Heightmap.Types.OCEAN_FLOOR_WG);
            Heightmap worldSurface = chunk.m_6005_(Heightmap.Types.WORLD_SURFACE_WG);

            // Surfaces are computed once per column and reused by the write loop; highest starts
            // at 62 so the sections holding sea-level water are locked even where all land lies
            // lower.
            int highest = 62;
            int[][] surfaces = new int[16][16];
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int s = LaughTaleTerrain.surfaceY(baseX + x, baseZ + z);
                    surfaces[x][z] = s;
                    highest = Math.max(highest, s);
                }
            }
            // Capped at 255 before taking the section index so it stays inside the 256-block
            // height; a highest surface of 90 gives section 5, so sections 0 to 5 are acquired and
            // later released in the finally block.
            int topSection = chunk.m_151564_(Math.min(highest, 255));
            for (int i = 0; i <= topSection; i++) {
                chunk.m_183278_(i).m_62981_();
            }
            try {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        int worldX = baseX + x;
                        int worldZ = baseZ + z;
                        // Each column is filled from y 0 up to its surface or sea level, whichever
                        // is higher, so a surface at 50 still asks LaughTaleTerrain for y 51 to
                        // 62; null and air results are skipped and left out of the heightmaps.
                        int top = Math.max(surfaces[x][z], 62);
                        for (int y = 0; y <= top; y++) {
                            BlockState state = LaughTaleTerrain.blockAt(worldX, y, worldZ);
                            if (state != null && !state.m_60795_()) {
                                LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(y));
                                section.m_62991_(x, y & 0xF, z, state, false);
                                oceanFloor.m_64249_(x, y, z, state);
                                worldSurface.m_64249_(x, y, z, state);
                            }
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
        // All decoration is delegated; no biome features are placed by this method.
        LaughTaleDecorator.decorate(level, chunk);
    }

    @Override
    public ChunkGeneratorStructureState m_255169_(HolderLookup<StructureSet> structureSets, RandomState random, long seed) {
        // No structure sets are passed, so the structure state has no placements.
        return ChunkGeneratorStructureState.m_255343_(random, seed, f_62137_, Stream.empty());
    }

    @Override
    public void m_255037_(RegistryAccess registries, ChunkGeneratorStructureState state,
                          StructureManager structures, ChunkAccess chunk, StructureTemplateManager templates) {
        // Pas de structures.
    }

    @Override
    public void m_223076_(WorldGenLevel level, StructureManager structures, ChunkAccess chunk) {
    }

    @Nullable
    @Override
    public Pair<BlockPos, Holder<Structure>> m_223037_(ServerLevel level, HolderSet<Structure> structures,
                                                       BlockPos pos, int searchRadius, boolean skipKnownStructures) {
        return null;
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Surface-style types count water up to sea level, while other types such as ocean floor
        // see only terrain: a surface at 50 gives 63 for the first group and 51 for the rest.
        int surface = LaughTaleTerrain.surfaceY(x, z);
        if (type == Heightmap.Types.WORLD_SURFACE || type == Heightmap.Types.WORLD_SURFACE_WG
                || type == Heightmap.Types.MOTION_BLOCKING || type == Heightmap.Types.MOTION_BLOCKING_NO_LEAVES) {
            return Math.max(surface, 62) + 1;
        }
        // Autres types (fond de l'ocean) : l'eau n'est pas comptee.
        return surface + 1;
    }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        // Builds the full 0 to 255 column from LaughTaleTerrain.blockAt, with null turned into
        // air, so the column also covers the air above the terrain and sea level.
        BlockState[] column = new BlockState[256];
        for (int i = 0; i < column.length; i++) {
            int y = i;
            BlockState state = LaughTaleTerrain.blockAt(x, y, z);
            column[i] = state == null ? Blocks.f_50016_.m_49966_() : state;
        }
        return new NoiseColumn(0, column);
    }

    @Override
    public void m_213600_(List<String> lines, RandomState random, BlockPos pos) {
        // Shows the island index that LaughTaleTerrain derives from the X coordinate alone.
        lines.add("Laugh Tale : ile #" + LaughTaleTerrain.islandIndexFor(pos.m_123341_()));
    }
}
