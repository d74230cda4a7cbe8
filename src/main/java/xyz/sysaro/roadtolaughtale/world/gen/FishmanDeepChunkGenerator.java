/*
 * Fills each chunk it is given from per-column block arrays supplied by FishmanCity, so chunk
 * filling, height queries and base-column queries all read the same column data. Chunk filling
 * writes those arrays straight into locked chunk sections on a background thread. The decoration
 * pass then adds lot beds and two history monoliths. Carvers, surface building, structure
 * placement and structure searches are all turned off, and mob spawning is narrowed by
 * FishmanCity's bubble test.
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
 * Generateur de chunks de l'ile des Hommes-Poissons : chaque colonne vient de
 * {@link FishmanCity#column}. Pas de structures ni de carvers.
 */
public class FishmanDeepChunkGenerator extends ChunkGenerator {
    /**
     * Serialises only the biome source, under the key biome_source, read back from the field
     * inherited from ChunkGenerator; the generator holds no other state to save.
     */
    public static final Codec<FishmanDeepChunkGenerator> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(BiomeSource.f_47888_.fieldOf("biome_source")
                            .forGetter(gen -> gen.f_62137_))
                    .apply(instance, FishmanDeepChunkGenerator::new));

    public FishmanDeepChunkGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    /**
     * Left empty so no carvers run; the surface and original-mob hooks below are empty in the same
     * way.
     */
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

    /**
     * The parent's list is returned only when both tests pass: a passive category outside the
     * bubble gets the biome's list, while a monster anywhere, or any category inside the bubble,
     * gets the empty list.
     */
    @Override
    public WeightedRandomList<MobSpawnSettings.SpawnerData> m_223133_(
            Holder<Biome> biome, StructureManager structures, MobCategory category, BlockPos pos) {
        // Aucun monstre, et aucun mob naturel dans la bulle.
        if (!FishmanCity.inBubble(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())
                && category != MobCategory.MONSTER) {
            return super.m_223133_(biome, structures, category, pos);
        }
        return WeightedRandomList.m_146332_();
    }

    /**
     * A depth of 256 with the minimum Y of 0 gives the block range 0 to 255 that the column
     * indices in this class map to; sea level is set at the top of that range.
     */
    @Override
    public int m_6331_() {
        return 256;
    }

    @Override
    public int m_6337_() {
        return 255;
    }

    @Override
    public int m_142062_() {
        return 0;
    }

    @Override
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random,
                                                    StructureManager structures, ChunkAccess chunk) {
        // Runs on the game's shared background executor instead of the executor argument, and
        // hands back the same chunk once it is filled.
        return CompletableFuture.supplyAsync(() -> {
            ChunkPos chunkPos = chunk.m_7697_();
            int baseX = chunkPos.m_45604_();
            int baseZ = chunkPos.m_45605_();
            Heightmap oceanFloor = chunk.m_6005_(Heightmap.Types.OCEAN_FLOOR_WG);
            Heightmap worldSurface = chunk.m_6005_(Heightmap.Types.WORLD_SURFACE_WG);
            int sections = chunk.m_151559_();
            // Every section is acquired before any write and released in the finally block, so the
            // locks are freed even if FishmanCity.column throws.
            for (int i = 0; i < sections; i++) {
                chunk.m_183278_(i).m_62981_();
            }
            try {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        BlockState[] column = FishmanCity.column(baseX + x, baseZ + z);
                        for (int y = 0; y < column.length; y++) {
                            BlockState state = column[y];
                            // Null and air entries are skipped, leaving those cells empty and out
                            // of both heightmaps; with minimum Y 0, y = 37 lands in section 2 at
                            // local y 5 (37 & 0xF).
                            if (state != null && !state.m_60795_()) {
                                LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(y));
                                section.m_62991_(x, y & 0xF, z, state, false);
                                // The direct section write leaves heightmaps untouched, so both
                                // world-generation heightmaps are fed each placed block here.
                                oceanFloor.m_64249_(x, y, z, state);
                                worldSurface.m_64249_(x, y, z, state);
                            }
                        }
                    }
                }
            } finally {
                for (int i = 0; i < sections; i++) {
                    chunk.m_183278_(i).m_63006_();
                }
            }
            return chunk;
        }, Util.m_183991_());
    }

    @Override
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        ChunkPos pos = chunk.m_7697_();

        // Lits des lots de FishmanCity.lots() : chaque moitie n'est posee
        // que si elle tombe dans le chunk courant.
        for (FishmanCity.Lot lot : FishmanCity.lots()) {
            // Bed colour comes from the lot colour divided by 6, wrapped by the array length: a
            // colour of 13 gives index 2 when BEDS holds more than two entries.
            if (!lot.hasBed()) {
                continue;
            }
            net.minecraft.world.level.block.state.BlockState bed =
                    FishmanCity.BEDS[(lot.color() / 6) % FishmanCity.BEDS.length].m_49966_()
                            .m_61124_(net.minecraft.world.level.block.BedBlock.f_54117_, lot.bedFacing());
            // Head and foot go through place separately, so a bed crossing a chunk border gets
            // each half written when its own chunk is decorated.
            place(level, pos, lot.bedHead(),
                    bed.m_61124_(net.minecraft.world.level.block.BedBlock.f_49440_,
                            net.minecraft.world.level.block.state.properties.BedPart.HEAD));
            place(level, pos, lot.bedFoot(),
                    bed.m_61124_(net.minecraft.world.level.block.BedBlock.f_49440_,
                            net.minecraft.world.level.block.state.properties.BedPart.FOOT));
        }

        // Monolithes d'Histoire : Poseidon tourne vers le sud, Joy Boy vers l'ouest.
        int y0 = 82;
        net.minecraft.world.level.block.state.BlockState poseidon =
                xyz.sysaro.roadtolaughtale.init.RTLBlocks.LORE_PONEGLYPH.get().m_49966_()
                        .m_61124_(xyz.sysaro.roadtolaughtale.blocks.LorePoneglyphBlock.LORE,
                                xyz.sysaro.roadtolaughtale.story.LorePoneglyph.POSEIDON.ordinal());
        net.minecraft.world.level.block.state.BlockState joyBoy =
                xyz.sysaro.roadtolaughtale.init.RTLBlocks.LORE_PONEGLYPH.get().m_49966_()
                        .m_61124_(xyz.sysaro.roadtolaughtale.blocks.LorePoneglyphBlock.LORE,
                                xyz.sysaro.roadtolaughtale.story.LorePoneglyph.JOY_BOY.ordinal());
        // Both monoliths are offered every column of the current chunk, from its minimum to
        // maximum block X and Z; the Poseidon anchor is at y0 + 1 = 83 and z = -7, the Joy Boy
        // anchor at 52, 71, 52.
        for (int x = pos.m_45604_(); x <= pos.m_45608_(); x++) {
            for (int z = pos.m_45605_(); z <= pos.m_45609_(); z++) {
                xyz.sysaro.roadtolaughtale.world.features.Monolith.column(level, x, z, new BlockPos(0, y0 + 1, -7),
                        xyz.sysaro.roadtolaughtale.world.features.Monolith.Spec.history(poseidon,
                                net.minecraft.core.Direction.SOUTH));
                xyz.sysaro.roadtolaughtale.world.features.Monolith.column(level, x, z, new BlockPos(52, 71, 52),
                        xyz.sysaro.roadtolaughtale.world.features.Monolith.Spec.history(joyBoy,
                                net.minecraft.core.Direction.WEST));
            }
        }

    }

    /**
     * Writes only when the position's chunk coordinates, found by an arithmetic shift by 4, match
     * the chunk being decorated; x = -1 shifts to -1, so it belongs to chunk -1, not 0. Flag 2
     * sends the change to clients.
     */
    private static void place(WorldGenLevel level, ChunkPos chunk, BlockPos pos,
                              net.minecraft.world.level.block.state.BlockState state) {
        if ((pos.m_123341_() >> 4) == chunk.f_45578_ && (pos.m_123343_() >> 4) == chunk.f_45579_) {
            level.m_7731_(pos, state, 2);
        }
    }

    /**
     * An empty stream of structure sets gives a state with no placements; with the empty structure
     * hooks and the null search result below, no structure is generated or located.
     */
    @Override
    public ChunkGeneratorStructureState m_255169_(HolderLookup<StructureSet> structureSets, RandomState random, long seed) {
        return ChunkGeneratorStructureState.m_255343_(random, seed, f_62137_, Stream.empty());
    }

    @Override
    public void m_255037_(RegistryAccess registries, ChunkGeneratorStructureState state,
                          StructureManager structures, ChunkAccess chunk, StructureTemplateManager templates) {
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

    /**
     * For ocean-floor types the column is scanned downward for the highest solid block, and the
     * height just above it is returned: a solid block at y 40 gives 41. Other types, and columns
     * with no solid block above y 0, report 256.
     */
    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        if (type == Heightmap.Types.OCEAN_FLOOR || type == Heightmap.Types.OCEAN_FLOOR_WG) {
            BlockState[] column = FishmanCity.column(x, z);
            for (int y = column.length - 1; y > 0; y--) {
                if (column[y] != null && column[y].m_280555_()) {
                    return y + 1;
                }
            }
        }
        return 256;
    }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        // Nulls are replaced by air in the array returned by FishmanCity.column before it is
        // wrapped, so the noise column holds no nulls and starts at Y 0.
        BlockState[] column = FishmanCity.column(x, z);
        for (int i = 0; i < column.length; i++) {
            if (column[i] == null) {
                column[i] = Blocks.f_50016_.m_49966_();
            }
        }
        return new NoiseColumn(0, column);
    }

    @Override
    public void m_213600_(List<String> lines, RandomState random, BlockPos pos) {
        // Adds the bubble note only when the position passes FishmanCity.inBubble.
        lines.add("Ile des Hommes-Poissons"
                + (FishmanCity.inBubble(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()) ? " : sous la bulle" : ""));
    }
}
