/*
 * Generates themed islands chunk by chunk. The place method asks AnimeIslands for the seed's
 * islands and keeps those whose radius, plus a margin and the landmark's reach, covers the chunk.
 * For each such island it runs column on all 256 columns. column reshapes the ground from
 * AnimeIslands.height, hands Egghead columns to their own builders, and then adds plants and
 * trees, shoreline details and landmark blocks in that order. Every random choice is a
 * RoadIslandLayout.hash01 value keyed on the seed, coordinates and a fixed salt. This lets each
 * column rebuild its own slice of a tree, palm or rock stack without sharing any state.
 */
package xyz.sysaro.roadtolaughtale.world.features;

import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import xyz.sysaro.roadtolaughtale.world.AnimeIslands;
import xyz.sysaro.roadtolaughtale.world.AnimeLandmarks;
import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;

/**
 * Builds the themed anime islands: terrain per island theme, ground plants,
 * trees, shoreline details and each island's landmark.
 */
public class AnimeIslandFeature extends Feature<NoneFeatureConfiguration> {

    public AnimeIslandFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!AnimeIslands.exists()) return false;
        WorldGenLevel level = context.m_159774_();
        long seed = level.m_7328_();
        // The island list is rebuilt from the world seed on every call, so placement depends only
        // on the seed and the generator context.
        List<AnimeIslands.Island> islands = AnimeIslands.all(seed, context.m_159775_(),
                level.m_6018_().m_7726_().m_214994_(), level);

        ChunkPos chunk = new ChunkPos(context.m_159777_());
        int midX = chunk.m_151390_();
        int midZ = chunk.m_151393_();

        boolean placedAny = false;
        for (AnimeIslands.Island island : islands) {
            long dx = midX - island.x();
            long dz = midZ - island.z();
            // Long arithmetic keeps the squared distances from overflowing. Example: radius 80
            // with landmark reach 20 gives a reach of 124, so a chunk middle 120 blocks away
            // passes, because 14400 ≤ 15376.
            long reach = island.def().radius() + 24L
                    + island.def().landmark().reach;
            if (dx * dx + dz * dz > reach * reach) continue;
            int sea = context.m_159775_().m_6337_();
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            // Every column of the chunk is visited for each nearby island, so overlapping islands
            // each write their own blocks in list order.
            for (int lx = 0; lx < 16; lx++) {
                for (int lz = 0; lz < 16; lz++) {
                    column(level, cursor, seed, sea, island,
                            chunk.m_45604_() + lx, chunk.m_45605_() + lz);
                }
            }
            // Set as soon as an island is in range, whether or not any column of the chunk fell on
            // land.
            placedAny = true;
        }
        return placedAny;
    }

    private void column(WorldGenLevel level, BlockPos.MutableBlockPos cursor, long seed, int sea,
                        AnimeIslands.Island island, int x, int z) {
        AnimeIslands.Terrain terrain = island.def().terrain();
        // height gives Integer.MIN_VALUE off the island and otherwise a height counted from the
        // sea. With top = sea - 1 + h, h = 1 puts the surface at sea level.
        int h = AnimeIslands.height(island, seed, x, z);
        boolean handledWhole = false;
        if (h != Integer.MIN_VALUE) {
            int top = sea - 1 + h;
            // strip trees planted where the island now stands
            int ceiling = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            // Clears at least 40 blocks above the new top, or more when the existing surface is
            // higher. Example: top 66 with ceiling 130 clears 64 blocks; ceiling 80 clears 40.
            FeatureTerrain.clearAbove(level, x, z, top, Math.max(40, ceiling - top));
            // Columns west of the island centre count as the red half, which FIRE_ICE terrain uses
            // to choose its blocks.
            boolean red = x < island.x();
            level.m_7731_(cursor.m_122178_(x, top, z), surface(terrain, seed, x, z, h, red), 2);
            FeatureTerrain.fillBelow(level, x, z, top, subsurface(terrain, h, red));
            // The Egghead builders report whether they took over the whole column. When they do,
            // plants and shore details are skipped. If neither world option is set, handledWhole
            // stays false.
            if ("egghead".equals(island.def().id())) {
                if (OceanWorldgen.livingEgghead()) {
                    handledWhole = EggheadCity.column(level, cursor, seed, sea, island, x, z, h);
                } else if (OceanWorldgen.grandTotto()) {
                    handledWhole = EggheadTheme.column(level, cursor, seed, sea, island, x, z, h);
                }
            }
            // Plants and trees start only at h ≥ 3, which leaves the low shore (h ≤ 2) bare.
            if (h >= 3 && !handledWhole) plants(level, cursor, seed, island, terrain, x, z, top, red);
        } else {
            // off the island: clear leaves and logs down to sea level
            int currentSurface = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            // Scans from the generated surface down to sea level and removes only leaves and
            // blocks in the two tags. Every other block is left in place.
            if (currentSurface >= sea) {
                for (int y = currentSurface; y >= sea; y--) {
                    cursor.m_122178_(x, y, z);
                    BlockState st = level.m_8055_(cursor);
                    if (st.m_60734_() instanceof net.minecraft.world.level.block.LeavesBlock
                            || st.m_204336_(BlockTags.f_13106_) || st.m_204336_(BlockTags.f_13035_)) {
                        level.m_7731_(cursor, AIR, 2);
                    }
                }
            }
        }
        // Runs for off-island columns too, where h is Integer.MIN_VALUE, because the pier extends
        // over open water.
        if (!handledWhole && OceanWorldgen.richIsles() && terrain != AnimeIslands.Terrain.SEA) {
            details(level, cursor, seed, sea, island, terrain, x, z, h);
        }
        // landmark blocks from the island's shape
        AnimeLandmarks.Shape shape = island.def().landmark();
        // Landmark blocks are written last, so they overwrite the terrain and plants placed above
        // for this column.
        if (shape.reach > 0) {
            if (shape == AnimeLandmarks.Shape.REVERSE_GREAT) {
                // this landmark has its own builder
                greatReverse(level, cursor, seed, sea, island, x, z);
                return;
            }
            int a = x - island.landmarkX();
            int b = z - island.landmarkZ();
            // The test is a square of side 2 × reach + 1 around the landmark. shape.at returns
            // null where nothing should be written.
            if (Math.abs(a) <= shape.reach && Math.abs(b) <= shape.reach) {
                // With atSea, layer 0 sits at sea level. Otherwise it sits at sea + 5, the top of
                // a column with h = 6.
                int base = shape.atSea ? sea : sea - 1 + 6;
                for (int y = shape.minH; y <= shape.maxH; y++) {
                    BlockState state = shape.at(a, b, y, seed);
                    if (state != null) level.m_7731_(cursor.m_122178_(x, base + y, z), state, 2);
                }
            }
        }
    }

    /** Builds the reverse great landmark in its own local coordinates. */
    private void greatReverse(WorldGenLevel level, BlockPos.MutableBlockPos cursor, long seed,
                              int sea, AnimeIslands.Island island, int x, int z) {
        AnimeLandmarks.Shape shape = AnimeLandmarks.Shape.REVERSE_GREAT;
        // The reverse great landmark uses local coordinates from greatLocal rather than the plain
        // offset from landmarkX and landmarkZ.
        int[] local = AnimeLandmarks.greatLocal(island, x, z);
        int a = local[0];
        int b = local[1];
        if (Math.abs(a) > shape.reach || Math.abs(b) > shape.reach) return;
        int base = sea - 1 + 6;
        // greatTop is worked out once per column and passed to every layer's reverseGreat call.
        int top = AnimeLandmarks.greatTop(a, b, seed);
        BlockState foot = null;
        for (int y = shape.minH; y <= shape.maxH; y++) {
            BlockState state = AnimeLandmarks.reverseGreat(a, b, y, seed, top);
            if (y == shape.minH) foot = state;
            if (state != null) level.m_7731_(cursor.m_122178_(x, base + y, z), state, 2);
        }
        // fill rock under a solid, dry foot
        if (foot != null && !foot.m_60795_() && foot.m_60819_().m_76178_()) {
            FeatureTerrain.fillBelow(level, x, z, base + shape.minH,
                    (IntFunction<BlockState>) y -> RedLineFeature.rock(seed, a, y - base, b));
        }
    }

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    // ---- shoreline details ----

    private static final net.minecraft.world.level.block.state.BlockState PIER =
            Blocks.f_50741_.m_49966_();
    private static final net.minecraft.world.level.block.state.BlockState PILE =
            Blocks.f_50000_.m_49966_();
    private static final net.minecraft.world.level.block.state.BlockState PALM =
            Blocks.f_50002_.m_49966_();
    private static final net.minecraft.world.level.block.state.BlockState FROND =
            Blocks.f_50053_.m_49966_()
                    .m_61124_(net.minecraft.world.level.block.LeavesBlock.f_54419_, true);

    /** Pier, rock stacks and palm trees on the rich isles. */
    private void details(WorldGenLevel level, BlockPos.MutableBlockPos cursor, long seed,
                         int sea, AnimeIslands.Island island, AnimeIslands.Terrain terrain,
                         int x, int z, int h) {
        int radius = island.def().radius();
        int dx = x - island.x();
        int dz = z - island.z();

        // a pier running east from the shore out over the water
        if (Math.abs(dz) <= 1 && dx >= (int) (radius * 0.84) && dx <= radius + 18
                && (h == Integer.MIN_VALUE || h <= 1)) {
            level.m_7731_(cursor.m_122178_(x, sea, z), PIER, 2);
            // Only the two edge rows, every fourth block, get piles reaching five blocks below sea
            // level and a block on the deck. Every eighth block gets another block on top of that.
            if (Math.abs(dz) == 1 && Math.floorMod(dx, 4) == 0) {
                for (int y = sea - 1; y >= sea - 5; y--) {
                    level.m_7731_(cursor.m_122178_(x, y, z), PILE, 2);
                }
                level.m_7731_(cursor.m_122178_(x, sea + 1, z),
                        Blocks.f_50479_.m_49966_(), 2);
                if (Math.floorMod(dx, 8) == 0) {
                    level.m_7731_(cursor.m_122178_(x, sea + 2, z),
                            Blocks.f_50681_.m_49966_(), 2);
                }
            }
            // Pier columns return early, so no rock stack or palm can grow on them.
            return;
        }

        if (h == Integer.MIN_VALUE) return;
        int top = sea - 1 + h;

        // small rock stacks on sparse cells
        int cx = Math.floorDiv(x, 13);
        int cz = Math.floorDiv(z, 13);
        if (h >= 3 && RoadIslandLayout.hash01(seed, cx, cz, 9401) < 0.16) {
            int bx = cx * 13 + 3 + (int) (RoadIslandLayout.hash01(seed, cx, cz, 9402) * 7);
            int bz = cz * 13 + 3 + (int) (RoadIslandLayout.hash01(seed, cx, cz, 9403) * 7);
            int r = 1 + (int) (RoadIslandLayout.hash01(seed, cx, cz, 9404) * 2.2);
            int d2 = (x - bx) * (x - bx) + (z - bz) * (z - bz);
            if (d2 <= r * r) {
                // Height drops with distance from the centre. Example: r = 2 gives 3 blocks at the
                // centre, 2 at distance 1 and 1 at d2 = 4. At d2 = 2, the root 1.41 floors to 1,
                // which gives 2.
                int tall = r + 1 - (int) Math.sqrt(d2);
                for (int i = 1; i <= tall; i++) {
                    // Salting the hash with x * 31 + i gives each layer its own pick among the
                    // three blocks.
                    double pick = RoadIslandLayout.hash01(seed, x * 31 + i, z, 9405);
                    level.m_7731_(cursor.m_122178_(x, top + i, z), pick < 0.3
                            ? Blocks.f_50079_.m_49966_()
                            : pick < 0.6 ? Blocks.f_50334_.m_49966_()
                            : Blocks.f_50652_.m_49966_(), 2);
                }
                return;
            }
        }

        // sandy and tropical shores grow palms on sparse cells
        boolean sandy = terrain == AnimeIslands.Terrain.MEADOW
                || terrain == AnimeIslands.Terrain.FLOWERS
                || terrain == AnimeIslands.Terrain.JUNGLE
                || terrain == AnimeIslands.Terrain.DESERT
                || terrain == AnimeIslands.Terrain.LONG;
        // Palms use 11-block cells, with a 30% chance per cell. The trunk stands at offset 5,5 and
        // the fronds reach at most 3 blocks out, so a palm never leaves its cell and each column
        // needs to check only its own cell.
        int px = Math.floorDiv(x, 11);
        int pz = Math.floorDiv(z, 11);
        if (sandy && RoadIslandLayout.hash01(seed, px, pz, 9411) < 0.3) {
            int tx = px * 11 + 5;
            int tz = pz * 11 + 5;
            // The ground height is measured at the trunk column, so every column of one palm
            // agrees on its base. Palms grow only where that height is 1 or 2.
            int trunk = AnimeIslands.height(island, seed, tx, tz);
            if (trunk < 1 || trunk > 2) return; // palms only on low ground
            int base = sea - 1 + trunk;
            int tall = 5 + (int) (RoadIslandLayout.hash01(seed, px, pz, 9412) * 3);
            int ax = Math.abs(x - tx);
            int az = Math.abs(z - tz);
            if (ax == 0 && az == 0) {
                for (int i = 1; i <= tall; i++) {
                    level.m_7731_(cursor.m_122178_(x, base + i, z), PALM, 2);
                }
                level.m_7731_(cursor.m_122178_(x, base + tall + 1, z), FROND, 2);
            } else if ((ax == 0 || az == 0) && ax + az <= 3) {
                // Fronds spread along the axes up to 3 blocks out and drop one block at the tips.
                // The four diagonal neighbours sit at crown height.
                level.m_7731_(cursor.m_122178_(x, base + tall - (ax + az == 3 ? 1 : 0), z), FROND, 2);
            } else if (ax == 1 && az == 1) {
                level.m_7731_(cursor.m_122178_(x, base + tall, z), FROND, 2);
            }
        }
    }

    // ---- ground cover ----

    private static BlockState surface(AnimeIslands.Terrain terrain, long seed, int x, int z, int h, boolean red) {
        // One variant hash per column chooses among the blocks of a terrain. Low ground (h ≤ 2)
        // ignores it and takes the shore block.
        double variant = RoadIslandLayout.hash01(seed, x, z, 9320);
        // low shore ground
        if (h <= 2) return (switch (terrain) {
            case ROCK, GLOOM -> Blocks.f_49994_;
            case FIRE_ICE -> red ? Blocks.f_50730_ : Blocks.f_50127_;
            default -> Blocks.f_49992_; // sand
        }).m_49966_();
        return (switch (terrain) {
            case GLOOM -> variant < 0.5 ? Blocks.f_50546_ : Blocks.f_50599_;
            case ROCK -> variant < 0.3 ? Blocks.f_50334_
                    : variant < 0.5 ? Blocks.f_49994_ : Blocks.f_50069_;
            case FIRE_ICE -> red
                    ? (variant < 0.07 ? Blocks.f_50450_
                        : variant < 0.45 ? Blocks.f_50137_ : Blocks.f_50730_)
                    : (variant < 0.25 ? Blocks.f_50354_ : Blocks.f_50127_);
            case DESERT -> Blocks.f_49992_;
            case SNOW -> Blocks.f_50127_;
            case JUNGLE -> variant < 0.18 ? Blocks.f_50599_ : Blocks.f_50440_;
            case WHITE -> variant < 0.2 ? Blocks.f_50228_ : Blocks.f_152497_;
            default -> Blocks.f_50440_;
        }).m_49966_();
    }

    private static BlockState subsurface(AnimeIslands.Terrain terrain, int h, boolean red) {
        return switch (terrain) {
            case FIRE_ICE -> red ? Blocks.f_50730_.m_49966_() : Blocks.f_50354_.m_49966_();
            case DESERT -> Blocks.f_50062_.m_49966_();
            case ROCK -> Blocks.f_50069_.m_49966_();
            case WHITE -> Blocks.f_50228_.m_49966_();
            // Terrains not listed get sand under low shore columns and a different fill under
            // higher ground.
            default ->
                    h <= 2 ? Blocks.f_49992_.m_49966_() : Blocks.f_50493_.m_49966_();
        };
    }

    private void plants(WorldGenLevel level, BlockPos.MutableBlockPos cursor, long seed,
                        AnimeIslands.Island island, AnimeIslands.Terrain terrain,
                        int x, int z, int top, boolean red) {
        // The thresholds are cumulative. Example for MEADOW: roll below 0.1 gives the first plant,
        // 0.1 to 0.12 gives a flower, and anything else gives nothing.
        double roll = RoadIslandLayout.hash01(seed, x, z, 9321);
        net.minecraft.world.level.block.state.BlockState plant = switch (terrain) {
            case MEADOW, LONG -> roll < 0.1
                    ? Blocks.f_50034_.m_49966_()
                    : roll < 0.12 ? flower(seed, x, z) : null;
            case FLOWERS -> roll < 0.24 ? flower(seed, x, z)
                    : (roll < 0.32 ? Blocks.f_50034_.m_49966_() : null);
            case JUNGLE -> roll < 0.14
                    ? Blocks.f_50035_.m_49966_()
                    : (roll < 0.2 ? Blocks.f_50034_.m_49966_() : null); // fern / grass
            case DESERT -> roll < 0.012 ? Blocks.f_50036_.m_49966_() : null; // dead bush
            default -> null;
        };
        // The air check leaves the cursor at top + 1, so the following write lands on that same
        // block.
        if (plant != null && level.m_8055_(cursor.m_122178_(x, top + 1, z)).m_60795_()) {
            level.m_7731_(cursor, plant, 2);
        }

        // The density is the chance that an 8-block cell holds a tree. Terrains not listed get no
        // trees.
        double density = switch (terrain) {
            case JUNGLE -> 0.55;
            case MEADOW -> 0.09;
            case GLOOM -> 0.12;
            case FLOWERS -> 0.06;
            case SNOW, LONG -> 0.16;
            case WHITE -> 0.09;
            case DESERT -> 0.03;
            default -> 0.0;
        };
        if (density <= 0) return;
        int cellX = Math.floorDiv(x, 8);
        int cellZ = Math.floorDiv(z, 8);
        // The 3 × 3 block of cells is searched because a trunk sits 2 to 5 blocks into its cell
        // and a crown spreads up to 3 blocks. That can reach one cell over, so each column
        // rebuilds every tree near enough to touch it and places only its own slice.
        for (int i = cellX - 1; i <= cellX + 1; i++) {
            for (int j = cellZ - 1; j <= cellZ + 1; j++) {
                if (RoadIslandLayout.hash01(seed, i, j, 9322) >= density) continue;
                int tx = i * 8 + 2 + (int) (RoadIslandLayout.hash01(seed, i, j, 9323) * 4);
                int tz = j * 8 + 2 + (int) (RoadIslandLayout.hash01(seed, i, j, 9324) * 4);
                if (!wooded(island, seed, tx, tz)) continue;
                // ground is taken from the trunk column's height, so every column of one tree uses
                // the same base.
                int ground = level.m_5736_() - 1 + AnimeIslands.height(island, seed, tx, tz);
                tree(level, cursor, seed, terrain, x, z, tx, tz, ground,
                        RoadIslandLayout.hash01(seed, i, j, 9325));
            }
        }
    }

    /** Trees only in a middle ring of the island, on high ground, away from the landmark. */
    private boolean wooded(AnimeIslands.Island island, long seed, int x, int z) {
        double dx = x - island.x();
        double dz = z - island.z();
        // d is the distance from the centre as a fraction of the radius. Example: radius 100
        // allows trees between 47 and 82 blocks out, on ground of height 4 or more, and more than
        // reach + 8 blocks from the landmark.
        double d = Math.sqrt(dx * dx + dz * dz) / island.def().radius();
        if (d < 0.47 || d > 0.82) return false;
        if (AnimeIslands.height(island, seed, x, z) < 4) return false;
        int reach = island.def().landmark().reach;
        if (reach > 0) {
            double lx = x - island.landmarkX();
            double lz = z - island.landmarkZ();
            if (lx * lx + lz * lz <= (reach + 8.0) * (reach + 8.0)) return false;
        }
        return true;
    }

    private static final net.minecraft.world.level.block.state.BlockState[] FLOWERS = {
            Blocks.f_50112_.m_49966_(), Blocks.f_50111_.m_49966_(), Blocks.f_50116_.m_49966_(),
            Blocks.f_50119_.m_49966_(), Blocks.f_50120_.m_49966_(), Blocks.f_50121_.m_49966_(),
            Blocks.f_50114_.m_49966_(), Blocks.f_50117_.m_49966_()
    };

    private static net.minecraft.world.level.block.state.BlockState flower(long seed, int x, int z) {
        // The index is floor(hash × 8). The modulo keeps it inside the array even if the hash
        // reaches 1.0.
        return FLOWERS[(int) (RoadIslandLayout.hash01(seed, x, z, 9326) * FLOWERS.length) % FLOWERS.length];
    }

    /** Places this column's part of one tree, in the island's species. */
    private void tree(WorldGenLevel level, BlockPos.MutableBlockPos cursor, long seed,
                      AnimeIslands.Terrain terrain, int x, int z, int tx, int tz, int ground, double roll) {
        int dx = x - tx;
        int dz = z - tz;
        BlockState log;
        BlockState leaves;
        int trunk;
        int crown;
        switch (terrain) {
            case DESERT -> {
                log = Blocks.f_50002_.m_49966_(); // jungle log
                leaves = Blocks.f_50053_.m_49966_();
                // The trunk length grows with the cell's roll. Example: jungle with roll 0.5 gives
                // 8 + 4 = 12 logs.
                trunk = 6 + (int) (roll * 3);
                crown = 1;
            }
            case SNOW -> {
                log = Blocks.f_50000_.m_49966_(); // spruce log
                leaves = Blocks.f_50051_.m_49966_(); // spruce leaves
                trunk = 6 + (int) (roll * 4);
                crown = 2;
            }
            case JUNGLE -> {
                log = Blocks.f_50002_.m_49966_();
                leaves = Blocks.f_50053_.m_49966_();
                trunk = 8 + (int) (roll * 9);
                crown = 3;
            }
            case GLOOM -> {
                log = Blocks.f_50004_.m_49966_();
                leaves = null;
                trunk = 5 + (int) (roll * 5);
                crown = 0;
            }
            case WHITE -> {
                log = Blocks.f_50001_.m_49966_(); // birch
                leaves = Blocks.f_50052_.m_49966_();
                trunk = 5 + (int) (roll * 3);
                crown = 2;
            }
            case LONG -> {
                log = Blocks.f_50001_.m_49966_();
                leaves = Blocks.f_50052_.m_49966_();
                trunk = 16 + (int) (roll * 10);
                crown = 2;
            }
            case FLOWERS -> {
                log = Blocks.f_271170_.m_49966_();
                leaves = Blocks.f_271115_.m_49966_();
                trunk = 5 + (int) (roll * 3);
                crown = 3;
            }
            default -> {
                log = Blocks.f_49999_.m_49966_(); // oak log
                leaves = Blocks.f_50050_.m_49966_();
                trunk = 5 + (int) (roll * 3);
                crown = 2;
            }
        }
        // The trunk column stacks logs from ground + 1 to ground + trunk and caps them with one
        // leaf when the species has leaves. It writes the trunk without the air check used for
        // leaves.
        if (dx == 0 && dz == 0) {
            for (int y = ground + 1; y <= ground + trunk; y++) {
                level.m_7731_(cursor.m_122178_(x, y, z), log, 2);
            }
            if (leaves != null) {
                level.m_7731_(cursor.m_122178_(x, ground + trunk + 1, z),
                        leaves.m_61124_(net.minecraft.world.level.block.LeavesBlock.f_54419_, true), 2);
            }
            return;
        }
        // GLOOM trees have no leaves. They get one log east of the trunk one block below its top
        // and one log north two blocks below.
        if (leaves == null) {
            // no crown: a short limb on two sides of the trunk
            if (Math.abs(dx) + Math.abs(dz) == 1 && (dx > 0 || dz < 0)) {
                level.m_7731_(cursor.m_122178_(x, ground + trunk - (dx > 0 ? 1 : 2), z), log, 2);
            }
            return;
        }
        BlockState leaf = leaves.m_61124_(
                net.minecraft.world.level.block.LeavesBlock.f_54419_, true);
        if (terrain == AnimeIslands.Terrain.DESERT) {
            // palm-like: leaves along the axes, drooping at the tips
            if ((dx == 0 || dz == 0) && Math.abs(dx) + Math.abs(dz) <= 3) {
                int droop = Math.abs(dx) + Math.abs(dz) == 3 ? 1 : 0;
                leaf(level, cursor, x, ground + trunk - droop, z, leaf);
            }
        } else if (terrain == AnimeIslands.Terrain.SNOW) {
            // Snow trees form a layered cone. The reach grows on the way down, gains 1 on even y,
            // and is capped by crown. Example with crown 2: the top layer reaches 0 or 1 depending
            // on parity, and three blocks lower it reaches 2. The square is clipped to |dx| + |dz|
            // ≤ reach + 1.
            for (int y = ground + 3; y <= ground + trunk; y++) {
                int reach = Math.min(crown, (ground + trunk + 1 - y) / 2
                        + ((y & 1) == 0 ? 1 : 0));
                if (Math.abs(dx) <= reach && Math.abs(dz) <= reach
                        && Math.abs(dx) + Math.abs(dz) <= reach + 1) {
                    leaf(level, cursor, x, y, z, leaf);
                }
            }
        } else {
            // round canopy: an ellipsoid around the trunk top
            int centre = ground + trunk;
            for (int y = centre - crown; y <= centre + crown; y++) {
                int dy = y - centre;
                // Doubling dy² flattens the canopy. Example with crown 2: dy = 0 allows dx² + dz²
                // ≤ 5, which includes (2, 1). dy = ±1 allows only up to (1, 1). dy = ±2 places
                // nothing, since 8 already exceeds 5.
                if (dx * dx + dz * dz + dy * dy * 2 <= crown * crown + 1) {
                    leaf(level, cursor, x, y, z, leaf);
                }
            }
        }
    }

    private void leaf(WorldGenLevel level, BlockPos.MutableBlockPos cursor, int x, int y, int z, BlockState leaf) {
        // Leaves go only into air, so a neighbouring tree's logs and the terrain are never
        // replaced. The cursor position set by the check is reused for the write.
        if (level.m_8055_(cursor.m_122178_(x, y, z)).m_60795_()) {
            level.m_7731_(cursor, leaf, 2);
        }
    }
}
