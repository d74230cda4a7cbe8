/*
 * Builds one world column of an island city at a time: column() first decides whether the column
 * lies inside the city radius, reshapes the terrain to a deck height and lays the cloud layer,
 * then picks one surface treatment, which is district paving, avenue or ring striping, or a
 * street-grid deck. On the grid, each 26-block cell computes one building anchor and one type roll
 * from its cell coordinates. Each building helper is given this column's offset from that anchor
 * and writes only this column's blocks, so a whole structure appears once every column of the cell
 * has been processed. District lookups are shared through a concurrent map keyed by seed and
 * supercell. Every choice comes from hash or noise calls keyed by seed, position and a distinct
 * salt number.
 */
package xyz.sysaro.roadtolaughtale.world.features;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import xyz.sysaro.roadtolaughtale.life.Culture;
import xyz.sysaro.roadtolaughtale.life.Settlements;
import xyz.sysaro.roadtolaughtale.world.AnimeIslands;
import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;

/**
 * The Egghead city build, written column by column into the chunk. The terrain is flattened into
 * a city deck; districts grown by {@link Settlements} are paved plainly, radial avenues and ring
 * boulevards are striped gold/cyan, and the remaining street grid blocks get landmark buildings
 * or street decoration. A cloud ring is threaded around the city landmark.
 */
final class EggheadCity {
    /**
     * Static-only holder; the private constructor keeps instances from being created.
     */
    private EggheadCity() {
    }

    /**
     * Each decision passes its own salt, so a cell's roll, tint, size and offsets come from
     * separate hash calls on the same coordinates.
     */
    private static double hash(final long seed, final int x, final int z, final int salt) {
        return RoadIslandLayout.hash01(seed, x, z, salt);
    }

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState WHITE = Blocks.f_50542_.m_49966_();
    private static final BlockState GREY = Blocks.f_50498_.m_49966_();
    private static final BlockState QUARTZ = Blocks.f_50472_.m_49966_();
    private static final BlockState LIGHT = Blocks.f_50386_.m_49966_();
    private static final BlockState GLASS = Blocks.f_50203_.m_49966_();
    private static final BlockState CLEAR = Blocks.f_50058_.m_49966_();
    private static final BlockState GOLD = Blocks.f_50494_.m_49966_();
    private static final BlockState RED = Blocks.f_50504_.m_49966_();
    private static final BlockState CYAN = Blocks.f_50499_.m_49966_();
    private static final BlockState SKY = Blocks.f_50545_.m_49966_();
    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState PILLAR = Blocks.f_50283_.m_49966_();
    private static final BlockState TRUNK = Blocks.f_50002_.m_49966_();
    /**
     * FROND and BUSH set the leaves property shown to true rather than using the plain default
     * state.
     */
    private static final BlockState FROND = Blocks.f_50053_.m_49966_().m_61124_(
            LeavesBlock.f_54419_, true);
    private static final BlockState BUSH = Blocks.f_152471_.m_49966_().m_61124_(
            LeavesBlock.f_54419_, true);
    private static final BlockState CLOUD = Blocks.f_50041_.m_49966_();
    /**
     * ROD is turned to face up, so spires, stems and tips stand vertically.
     */
    private static final BlockState ROD = Blocks.f_50489_.m_49966_().m_61124_(
            EndRodBlock.f_52588_, Direction.UP);

    /** Accent palette for buildings and street-grid edges. */
    private static final Block[] BODY = {
            Blocks.f_50499_,
            Blocks.f_50543_,
            Blocks.f_50500_,
            Blocks.f_50494_,
            Blocks.f_50495_,
            Blocks.f_50544_,
            Blocks.f_50545_,
            Blocks.f_50496_,
            Blocks.f_50504_,
            Blocks.f_50501_
    };

    /**
     * Callers index this with a scaled hash taken modulo its length, so the result always lands on
     * one of the five entries.
     */
    private static final Block[] FLOWERS = {Blocks.f_50119_, Blocks.f_50114_,
            Blocks.f_50113_, Blocks.f_50111_, Blocks.f_50117_};

    /** Fraction of the island radius the city covers. */
    private static final double EDGE = 0.74;
    /** Street-grid block size. */
    private static final int BLOCK = 26;

    /** Town district reach, in blocks. */
    private static final int TOWN_REACH = 60;
    /** Hamlet district reach, in blocks. */
    private static final int HAMLET_REACH = 40;
    /**
     * Cached for supercells that have no district, so a miss is remembered (unlike null, which
     * means not yet looked up); callers tell it apart from a real entry by testing for length 3.
     */
    private static final int[] NONE = new int[0];

    /** District lookups cached per supercell; cleared once it grows past 4096 entries. */
    private static final Map<Long, int[]> DISTRICTS = new ConcurrentHashMap<>();

    /** The Egghead district in this column's 3x3 supercell neighborhood whose reach covers it, or null. */
    private static int[] districtsAround(final long seed, final AnimeIslands.Island plate,
                                         final int x, final int z) {
        // Supercells are 128 blocks wide. floorDiv keeps negative coordinates in the right cell: x
        // = -1 gives cell -1, not 0.
        final int cdx = Math.floorDiv(x, 128);
        final int cdz = Math.floorDiv(z, 128);
        // Scanning the 3x3 neighbourhood lets a district centred in an adjacent supercell still
        // claim this column when its reach crosses the border. The first match in scan order wins.
        for (int scx = cdx - 1; scx <= cdx + 1; scx++) {
            for (int scz = cdz - 1; scz <= cdz + 1; scz++) {
                // scx fills the high 32 bits. scz is masked to unsigned and fills the low 32, so a
                // negative scz does not spread its sign bits into the scx half.
                final long key = ((seed * 1000003L) ^ ((long) scx << 32) ^ (scz & 0xffffffffL));
                int[] cached = DISTRICTS.get(key);
                if (cached == null) {
                    // Checked only on a miss, before the new entry is added. After a clear, each
                    // supercell is looked up again from Settlements.
                    if (DISTRICTS.size() > 4096) {
                        DISTRICTS.clear();
                    }
                    // The result is read as centre x, centre z and a kind flag at index 2. Kind 1
                    // maps to town reach and any other value to hamlet reach.
                    final int[] s = Settlements.district(seed, plate.def().id(),
                            Culture.EGGHEAD, plate.x(), plate.z(), scx, scz);
                    cached = s == null ? NONE
                            : new int[]{s[0], s[1], s[2] == 1 ? TOWN_REACH : HAMLET_REACH};
                    DISTRICTS.put(key, cached);
                }
                // Only real entries are tested; NONE has length 0 and is skipped.
                if (cached.length == 3) {
                    // Offsets are widened to long before squaring, so the squared distance cannot
                    // overflow int. Example: centre (100, 100), reach 40, column (130, 120) gives
                    // 900 + 400 = 1300, which is at most 1600, so the column is covered.
                    final long rx = x - cached[0];
                    final long rz = z - cached[1];
                    if (rx * rx + rz * rz <= (long) cached[2] * cached[2]) {
                        return cached;
                    }
                }
            }
        }
        // With null, column() falls through to the avenue and grid logic.
        return null;
    }

    /**
     * Scales choice by the palette length of ten and truncates it, so 0.57 gives index 5. The
     * modulo folds a choice of exactly 1.0 (index 10) back to 0.
     */
    private static BlockState body(final double choice) {
        return BODY[(int) (choice * BODY.length) % BODY.length].m_49966_();
    }

    /**
     * Writes one column of the Egghead build. {@code height} is the natural terrain height above
     * sea level, or {@code Integer.MIN_VALUE} when there is none. Returns false where the city
     * does not claim the column, which the caller leaves untouched.
     */
    static boolean column(final WorldGenLevel level, final BlockPos.MutableBlockPos mp,
                          final long seed, final int seaLevel,
                          final AnimeIslands.Island plate, final int x, final int z,
                          final int height) {
        // The city edge is EDGE times the island radius. An island of radius 200 gives an edge at
        // 148 blocks, and columns beyond it are handed back to the caller.
        final int size = plate.def().radius();
        final double dx = x - plate.x();
        final double dz = z - plate.z();
        final double dist = Math.sqrt(dx * dx + dz * dz);
        final double edge = size * EDGE;
        if (dist > edge) {
            return false;
        }
        // falloff is measured over a band of 8% of the island radius inside the edge. With radius
        // 200 that band is 16 blocks, and the smoothing argument passes 1 once a column is more
        // than 16 blocks inside the edge.
        final double falloff = FeatureTerrain.smooth((edge - dist) / (size * 0.08));

        // Columns with no terrain, or terrain below 2, count as empty. They are claimed only where
        // falloff is at least 0.6, well inside the blend band.
        final boolean empty = height == Integer.MIN_VALUE || height < 2;
        if (empty && falloff < 0.6) {
            return false;
        }

        // Empty columns start from a base of 1, so the deck is built up from just above the sea.
        final int baseH = empty ? 1 : height;
        final int maxSurf = 6;
        // Heights are measured above sea level, so world y is seaLevel - 1 + h. The surface moves
        // from the natural height toward maxSurf 6 by falloff: baseH 20 with falloff 0.5 gives
        // round(20 + (6 - 20) * 0.5) = 13.
        final int natural = seaLevel - 1 + baseH;
        final int surf = seaLevel - 1 + (int) Math.round(
                baseH + (maxSurf - baseH) * falloff);

        // Terrain above the new surface is cut away with air. When surf is at or above natural,
        // the loop runs zero times.
        for (int y = surf + 1; y <= natural; y++) {
            level.m_7731_(mp.m_122178_(x, y, z), AIR, 2);
        }
        // Raised or empty columns get QUARTZ filled below surf by the shared terrain helper.
        if (empty || surf > natural) {
            FeatureTerrain.fillBelow(level, x, z, surf, QUARTZ);
        }

        // Measured to the landmark, not the island centre. It drives the cloud ring and keeps
        // street squares away from the landmark.
        final double dEgg = Math.hypot(x - plate.landmarkX(), z - plate.landmarkZ());

        // seaLevel - 1 + 6 is the world y of a fully flattened deck at maxSurf.
        cloud(level, mp, seed, x, z, seaLevel - 1 + 6, dEgg);

        // Inside a district only the paving is laid: white with a light-blue diamond pattern.
        final int[] house = districtsAround(seed, plate, x, z);
        // Districts take priority over avenues and buildings: the column returns right after it is
        // paved.
        if (house != null) {
            // floorMod measures from the district centre, so the pattern tiles every 8 blocks in
            // both directions, negative offsets included.
            final int hx = Math.floorMod(x - house[0], 8);
            final int hz = Math.floorMod(z - house[1], 8);
            // Cells with |hx - 4| + |hz - 4| exactly 4 form a diamond outline. hx 0, hz 4 gives 4
            // + 0 = 4 and is SKY; hx 4, hz 4 gives 0 and is WHITE.
            final boolean diamond = Math.abs(hx - 4) + Math.abs(hz - 4) == 4;
            level.m_7731_(mp.m_122178_(x, surf, z), diamond ? SKY : WHITE, 2);
            return true;
        }

        // Avenues radiate from the island centre every 45 degrees, giving eight in all.
        final double angle = Math.atan2(dz, dx);
        final double sector = Math.PI / 4.0;
        // lane is the perpendicular distance to the nearest avenue: the sine of the angle's offset
        // from the nearest multiple of 45 degrees, times dist. At 10 degrees and dist 50, sin 10°
        // ≈ 0.174, so lane ≈ 8.7, which is off the avenue.
        final double lane = Math.abs(Math.sin(angle - Math.round(angle / sector) * sector)) * dist;
        // Avenues begin beyond one grid block (26) from the centre and span lane under 2.6 on each
        // side, about 5 blocks wide.
        final boolean avenue = dist > BLOCK && lane < 2.6;
        boolean ring = false;
        // There are three ring boulevards at 27%, 50% and 70% of the island radius, each reaching
        // under 2.4 either side of its circle. Radius 200 gives rings at 54, 100 and 140.
        for (final double r : new double[]{0.27, 0.50, 0.70}) {
            ring |= Math.abs(dist - size * r) < 2.4;
        }
        if (avenue || ring) {
            // Avenue centre lines are dashed, 3 gold then 3 cyan along dist. On rings, angle *
            // dist is arc length, so gold appears as a band about 3 blocks long every 12 blocks of
            // arc.
            final boolean line = avenue
                    ? lane < 0.6 && Math.floorMod((int) dist, 6) < 3
                    : Math.floorMod((int) Math.round(angle * dist / 3.0), 4) == 0;
            level.m_7731_(mp.m_122178_(x, surf, z), line ? GOLD : CYAN, 2);
            return true;
        }

        // Open-sky street grid it is.
        final int gx = Math.floorDiv(x, BLOCK);
        // Grid cells are 26 wide. lx and lz are the column's 0..25 offset inside its cell, so a
        // value of 0 marks the cell border.
        final int gz = Math.floorDiv(z, BLOCK);
        final int lx = x - gx * BLOCK;
        final int lz = z - gz * BLOCK;
        // Parks are decided per column by noise above 0.22, so lawns cross cell borders and
        // replace both paving and border lines.
        final boolean park = FeatureTerrain.fbm(seed, x, z, 0.035, 2, 7200) > 0.22;
        // One accent tone per cell, read from its cell hash, colours that cell's border lines.
        final BlockState blockTone = body(hash(seed, gx, gz, 7201));
        final BlockState deck;
        if (park) {
            deck = GRASS;
        } else if ((lx == 0) || (lz == 0)) {
            // Where both borders meet, at the cell corner, LIGHT is used instead of the tone.
            deck = (lx == 0 && lz == 0) ? LIGHT : blockTone;
        } else if (Math.floorMod(x, 4) == 0 && Math.floorMod(z, 4) == 0) {
            // Every fourth column in both x and z is GREY, forming a dot grid in the paving.
            deck = GREY;
        } else {
            // Columns whose hash falls under 0.05 become QUARTZ flecks in the white.
            deck = hash(seed, x, z, 7202) < 0.05 ? QUARTZ : WHITE;
        }
        level.m_7731_(mp.m_122178_(x, surf, z), deck, 2);

        // The anchor depends only on gx and gz, so every column of the cell computes the same one.
        // For hash values in [0, 1) it sits 11 to 14 blocks into the cell.
        final int bx = gx * BLOCK + 11 + (int) (hash(seed, gx, gz, 7203) * 4.0);
        final int bz = gz * BLOCK + 11 + (int) (hash(seed, gx, gz, 7204) * 4.0);
        // roll chooses the building type. It is shared by the whole cell, so all of its columns
        // agree on which structure to draw.
        final double roll = hash(seed, gx, gz, 7205);
        // toCenter uses the anchor, not the column, so the cell passes or fails as one. The
        // district probes below test the anchor's four corners offset by 11 on each axis.
        final double toCenter = Math.hypot(bx - plate.x(), bz - plate.z());
        // Buildings need room: inside the edge, clear of the landmark and of every district.
        final boolean buildable = toCenter < edge - 16
                && Math.hypot(bx - plate.landmarkX(), bz - plate.landmarkZ()) > 58
                && districtsAround(seed, plate, bx - 11, bz - 11) == null
                && districtsAround(seed, plate, bx + 11, bz - 11) == null
                && districtsAround(seed, plate, bx - 11, bz + 11) == null
                && districtsAround(seed, plate, bx + 11, bz + 11) == null;

        // These offsets from the anchor go to the helpers, each of which draws only this column's
        // slice of its structure.
        final int ddx = x - bx;
        final int ddz = z - bz;
        final double ddist = Math.sqrt(ddx * ddx + ddz * ddz);
        // kind and tint set sizes and colours. For a tower, kind 0.5 gives shaft 5 + 1 = 6 and
        // tint 0.4 gives height 22 + 12 = 34.
        final double kind = hash(seed, gx, gz, 7206);
        final double tint = hash(seed, gx, gz, 7207);

        // Roll bands are: under 0.30 tower, 0.48 mushroom, 0.60 cubes, 0.72 rocket, 0.82 garden,
        // 0.90 beacon. Higher rolls, or any unbuildable cell, fall to street decoration, but only
        // more than 44 blocks from the landmark.
        if (buildable && roll < 0.30) {
            // Domed watchtower with a lit core and a lantern crown.
            tower(level, mp, x, z, surf, ddx, ddz, ddist,
                    5 + (int) (kind * 3), 22 + (int) (tint * 30), body(tint), body(kind));
        } else if (buildable && roll < 0.48) {
            // For kind and tint below 1, the cap radius is 7 to 9 and the stalk 12 to 23.
            mushroom(level, mp, seed, x, z, surf, ddx, ddz, ddist,
                    7 + (int) (kind * 3), 12 + (int) (tint * 12), body(kind));
        } else if (buildable && roll < 0.60) {
            // cubes receives the cell coordinates so it can hash its own stack; kind under 0.6
            // selects the warm palette.
            cubes(level, mp, seed, x, z, surf, ddx, ddz, gx, gz, kind < 0.6);
        } else if (buildable && roll < 0.72) {
            rocket(level, mp, x, z, surf, ddx, ddz, ddist, body(kind), body(tint));
        } else if (buildable && roll < 0.82) {
            // The garden radius is 8 to 10 for kind below 1.
            garden(level, mp, seed, x, z, surf, ddx, ddz, ddist, 8 + (int) (kind * 3));
        } else if (buildable && roll < 0.90) {
            beacon(level, mp, x, z, surf, ddx, ddz, ddist);
        } else if (dEgg > 44.0) {
            // The park flag lets the square choose palms on lawns and posts or trees on paving.
            square(level, mp, seed, x, z, surf, park);
        }

        // This runs after the building call, so the test reads whatever that call wrote at surf +
        // 1.
        if (park && level.m_8055_(mp.m_122178_(x, surf + 1, z)).m_60795_()) {
            final double deco = hash(seed, x, z, 7208);
            // deco under 0.10 picks a flower from deco * 50, e.g. 0.07 gives 3, the fourth flower.
            // From 0.10 to under 0.20 the other block is placed.
            if (deco < 0.10) {
                level.m_7731_(mp.m_122178_(x, surf + 1, z),
                        FLOWERS[(int) (deco * 50) % FLOWERS.length].m_49966_(), 2);
            } else if (deco < 0.20) {
                level.m_7731_(mp.m_122178_(x, surf + 1, z), Blocks.f_50034_.m_49966_(), 2);
            }
        }
        // Each path past the early false returns claims the column.
        return true;
    }

    /**
     * Cloud ring around the city landmark, anchored to the deck height above sea level so it
     * does not follow the terrain.
     */
    private static void cloud(final WorldGenLevel level, final BlockPos.MutableBlockPos mp,
                              final long seed, final int x, final int z, final int deckCq,
                              final double dEgg) {
        // The lab phase replaces the ordinary ring entirely; its branch returns before the code
        // below.
        if (OceanWorldgen.labophase()) {
            // Lab phase: a lit glass ring high above the landmark and a thicker cloud bank.
            if (dEgg >= 103.0 && dEgg <= 105.5) {
                // Columns where x + z is a multiple of 7 get LIGHT, striping the ring diagonally.
                level.m_7731_(mp.m_122178_(x, deckCq + 53, z),
                        Math.floorMod(x + z, 7) == 0 ? LIGHT : Blocks.f_50203_.m_49966_(), 2);
            }
            if (dEgg < 36.0 || dEgg > 98.0) {
                return;
            }
            // t runs from 0 to 1 across the 36..98 band, and billow shrinks quadratically with it.
            // At dEgg 67, t = 0.5 and billow = 13 * 0.75 = 9.75 plus noise.
            final double t = (dEgg - 36.0) / 62.0;
            final double nz = FeatureTerrain.fbm(seed, x, z, 0.06, 2, 7212);
            final double billow = 13.0 * (1.0 - t * t) + nz * 4.0;
            // Storm tops appear only beyond 44 and fade by (1 - t) toward the outer edge. Noise at
            // or below -0.2 gives none.
            final double storm = dEgg > 44.0 ? Math.max(0.0, (nz + 0.2) * 5.0 * (1.0 - t)) : 0.0;
            if (billow < 1.0) {
                return;
            }
            // The cloud spans from 58 above the deck minus billow up to plus storm, so billow
            // grows downward and storm upward.
            for (int y = deckCq + 58 - (int) billow; y <= deckCq + 58 + (int) storm; y++) {
                level.m_7731_(mp.m_122178_(x, y, z), CLOUD, 2);
            }
            return;
        }
        // The ordinary phase makes a ring between landmark distance 36 and 70, 50 above the deck.
        if (dEgg < 36.0 || dEgg > 70.0) {
            return;
        }
        // The quadratic term is 6 at dEgg 36 and 0 at 70, and noise times 2.5 is added on top.
        final double t = (dEgg - 36.0) / 34.0;
        final double intensity = 6.0 * (1.0 - t * t)
                + FeatureTerrain.valueNoise(seed, x * 0.12, z * 0.12, 7210) * 2.5;
        // The loop runs while dy < intensity, so 3.2 gives four layers (dy 0..3) and a value at or
        // below 0 gives none.
        for (int dy = 0; dy < intensity; dy++) {
            level.m_7731_(mp.m_122178_(x, deckCq + 50 + dy, z), CLOUD, 2);
        }
        // Thicker spots whose second noise exceeds 0.2 get one extra block hanging below the base.
        if (intensity > 2.0 && FeatureTerrain.valueNoise(seed, x * 0.2, z * 0.2, 7211) > 0.2) {
            level.m_7731_(mp.m_122178_(x, deckCq + 49, z), CLOUD, 2);
        }
    }

    /** Domed watchtower: windowed shaft, gold gallery ring, coloured dome, lantern and rod spire over the core. */
    private static void tower(final WorldGenLevel level, final BlockPos.MutableBlockPos mp,
                              final int x, final int z, final int surf,
                              final int ddx, final int ddz, final double ddist,
                              final int shaft, final int height,
                              final BlockState wall, final BlockState dome) {
        // The gallery sits at 3/5 of the shaft height, so height 30 puts it at surf + 18.
        final int shaftTop = surf + height;
        final int gallery = surf + height * 3 / 5;
        // Columns within shaft + 0.5 belong to the shaft. The band beyond shaft - 0.9 is the wall
        // and the rest is interior.
        if (ddist <= shaft + 0.5) {
            final boolean shell = ddist > shaft - 0.9;
            for (int y = surf + 1; y <= shaftTop; y++) {
                // row repeats every 6 levels. Row 0 is a floor slab inside and a white band on the
                // wall; rows 3 and 4 are glass.
                final int row = Math.floorMod(y - surf, 6);
                final BlockState outer;
                if (!shell) {
                    // Only the centre column has ddist under 1, so it gets LIGHT on each floor as
                    // the lit core; between floors the interior is air.
                    outer = row == 0 ? (ddist < 1.0 ? LIGHT : QUARTZ) : AIR;
                } else {
                    // The door is three high and three wide, in the wall on the positive-z side.
                    final boolean door = y <= surf + 3 && ddz > 0 && Math.abs(ddx) <= 1;
                    outer = door ? AIR
                            : row == 3 || row == 4 ? GLASS : (row == 0 ? WHITE : wall);
                }
                level.m_7731_(mp.m_122178_(x, y, z), outer, 2);
            }
            // Dome rows follow a sphere of radius shaft + 0.5, squeezed to shaft + 2 rows high.
            // Each row is a shell about a block thick, except the top rows, which are filled as a
            // cap. Shaft 5 at ddy 3 gives 5.5 * sqrt(1 - (3/7)²) ≈ 4.97.
            for (int ddy = 1; ddy <= shaft + 2; ddy++) {
                final double domeR = (shaft + 0.5) * Math.sqrt(Math.max(0,
                        1.0 - (ddy / (shaft + 2.0)) * (ddy / (shaft + 2.0))));
                if (ddist <= domeR + 0.3 && (ddist > domeR - 1.0 || ddy >= shaft + 1)) {
                    level.m_7731_(mp.m_122178_(x, shaftTop + ddy, z),
                            ddy % 3 == 2 ? WHITE : dome, 2);
                }
            }
            // The lantern sits one above the last dome row (shaftTop + shaft + 2), with a
            // four-block ROD spire above it.
            if (ddx == 0 && ddz == 0) {
                level.m_7731_(mp.m_122178_(x, shaftTop + shaft + 3, z), LIGHT, 2);
                for (int ddy = 4; ddy <= 7; ddy++) {
                    level.m_7731_(mp.m_122178_(x, shaftTop + shaft + ddy, z), ROD, 2);
                }
            }
        } else if (ddist > shaft + 1.6 && ddist < shaft + 3.1) {
            // Gold balcony ring just outside the gallery.
            level.m_7731_(mp.m_122178_(x, gallery, z), GOLD, 2);
        }
    }

    /** Mushroom house: striped stalk, stepped underside, glass dome over a grassy cap with three bushes. */
    private static void mushroom(final WorldGenLevel level, final BlockPos.MutableBlockPos mp,
                                 final long seed, final int x, final int z, final int surf,
                                 final int ddx, final int ddz, final double ddist,
                                 final int shroom, final int stalk, final BlockState tone) {
        // The stalk rises from the deck to the cap underside at surf + stalk.
        final int underside = surf + stalk;
        if (ddist <= shroom + 0.5) {
            // ddist within 1.7 covers the centre and its eight neighbours, a 3x3 stalk striped two
            // RED, two WHITE.
            if (ddist <= 1.7) {
                for (int y = surf + 1; y < underside; y++) {
                    level.m_7731_(mp.m_122178_(x, y, z),
                            Math.floorMod(y - surf, 4) < 2 ? RED : WHITE, 2);
                }
            }
            // The stepped underside narrows by 2 per row down, so cap 8 gives radii 6, 4 and 2 for
            // rows 1 to 3. The first row is GOLD.
            for (int row = 1; row <= 3; row++) {
                if (ddist <= shroom - row * 2.0) {
                    level.m_7731_(mp.m_122178_(x, underside - row, z),
                            row == 1 ? GOLD : tone, 2);
                }
            }
            // The outer ring of the cap is tone with a GOLD kerb on top. Inside it, the cap
            // carries grass, a glass dome and bushes.
            final boolean rim = ddist > shroom - 1.0;
            level.m_7731_(mp.m_122178_(x, underside, z),
                    rim ? tone : (ddist < 1.0 ? LIGHT : GOLD), 2);
            if (!rim) {
                level.m_7731_(mp.m_122178_(x, underside + 1, z), GRASS, 2);
                final double arch = shroom - 1.5;
                // The glass dome has radius arch (cap minus 1.5) and starts two above the cap. It
                // is hollow except for its top rows.
                for (int ddy = 1; ddy <= arch + 1.0; ddy++) {
                    final double domeR = Math.sqrt(Math.max(0,
                            arch * arch - (ddy - 1) * (ddy - 1)));
                    if (ddist <= domeR + 0.4
                            && (ddist > domeR - 0.9 || ddy >= arch)) {
                        level.m_7731_(mp.m_122178_(x, underside + 1 + ddy, z), CLEAR, 2);
                    }
                }
                for (int k = 0; k < 3; k++) {
                    // Three bushes are placed 2.1 radians (about 120 degrees) apart at half the
                    // dome radius. The rotation hashes the anchor (x - ddx, z - ddz), so every
                    // column of the house agrees on it.
                    final double ang = k * 2.1 + hash(seed, x - ddx, z - ddz, 7220) * 6.0;
                    final int tx = (int) Math.round(Math.cos(ang) * arch * 0.5);
                    final int tz = (int) Math.round(Math.sin(ang) * arch * 0.5);
                    final int ax = Math.abs(ddx - tx);
                    final int az = Math.abs(ddz - tz);
                    // A bush centre gets one stem block under two BUSH; its four direct neighbours
                    // get a single BUSH at the third level.
                    if (ax == 0 && az == 0) {
                        level.m_7731_(mp.m_122178_(x, underside + 2, z),
                                Blocks.f_49999_.m_49966_(), 2);
                        level.m_7731_(mp.m_122178_(x, underside + 3, z), BUSH, 2);
                        level.m_7731_(mp.m_122178_(x, underside + 4, z), BUSH, 2);
                    } else if (ax + az == 1) {
                        level.m_7731_(mp.m_122178_(x, underside + 3, z), BUSH, 2);
                    }
                }
            } else {
                level.m_7731_(mp.m_122178_(x, underside + 1, z), GOLD, 2);
            }
        }
    }

    /** Stacked cube house: offset boxes with window bands and white rims, a door in the lowest, a lamp on top. */
    private static void cubes(final WorldGenLevel level, final BlockPos.MutableBlockPos mp,
                              final long seed, final int x, final int z, final int surf,
                              final int ddx, final int ddz, final int gx, final int gz,
                              final boolean warm) {
        // cy is the floor of the current cube; each cube stacks on top of the previous one.
        int cy = surf;
        // The count is 3 plus the truncated hash times 2: three or four for hash values below 1.
        final int cubes = 3 + (int) (hash(seed, gx, gz, 7230) * 2.0);
        for (int k = 0; k < cubes; k++) {
            // Even cubes are larger (half-width 5, 8 tall) and odd cubes smaller (half-width 4, 6
            // tall).
            final int half = k % 2 == 0 ? 5 : 4;
            final int top = k % 2 == 0 ? 8 : 6;
            // Each level shifts its cube by -2 to 2 using hashes of neighbouring cell coordinates,
            // giving an offset stack.
            final int ox = (int) Math.round((hash(seed, gx + k, gz, 7231) - 0.5) * 4.0);
            final int oz = (int) Math.round((hash(seed, gx, gz + k, 7232) - 0.5) * 4.0);
            final int ax = Math.abs(ddx - ox);
            final int az = Math.abs(ddz - oz);
            if (ax <= half && az <= half) {
                // wall is the outer square ring of this cube's footprint.
                final boolean wall = ax == half || az == half;
                final BlockState tone = (k % 2 == 0
                        ? (warm ? Blocks.f_50543_ : Blocks.f_50544_)
                        : (warm ? Blocks.f_50494_ : Blocks.f_50545_))
                        .m_49966_();
                for (int row = 1; row <= top; row++) {
                    BlockState outer = tone;
                    // Window bands use the middle two wall rows (rows 4 and 5 when top is 8),
                    // leaving solid every third block along the wall.
                    if (wall && (row == top / 2 || row == top / 2 + 1)
                            && Math.floorMod(ax == half ? ddz : ddx, 3) != 0) {
                        outer = GLASS;
                    } else if (wall && row == top) {
                        outer = WHITE;
                    } else if (!wall && row < top) {
                        outer = row == 1 && ax < 1 && az < 1 ? LIGHT : AIR;
                    }
                    // The door is cut only in the lowest cube: three high and three wide in the
                    // positive-z wall.
                    if (k == 0 && row <= 3 && wall && az == half && ddz > 0 && ax <= 1) {
                        outer = AIR;
                    }
                    level.m_7731_(mp.m_122178_(x, cy + row, z), outer, 2);
                }
            }
            // cy advances even when this column misses the cube, so every column computes the same
            // stack heights.
            cy += top;
        }
        // The lamp, RED under LIGHT, sits on top of the last cube at the anchor column.
        if (ddx == 0 && ddz == 0) {
            level.m_7731_(mp.m_122178_(x, cy + 1, z), RED, 2);
            level.m_7731_(mp.m_122178_(x, cy + 2, z), LIGHT, 2);
        }
    }

    /** Rocket: round hull tapering to a trimmed nose, porthole band, four fins, rod on the tip. */
    private static void rocket(final WorldGenLevel level, final BlockPos.MutableBlockPos mp,
                               final int x, final int z, final int surf,
                               final int ddx, final int ddz, final double ddist,
                               final BlockState hull, final BlockState trim) {
        // The hull keeps radius 4.4 up to ddy 9, then narrows on an ellipse. At ddy 14, (5/9.5)² ≈
        // 0.277, so the radius is about 4.4 * 0.85 ≈ 3.74.
        final int length = 18;
        for (int ddy = 1; ddy <= length; ddy++) {
            final double radius = ddy <= 9 ? 4.4
                    : 4.4 * Math.sqrt(Math.max(0, 1.0
                    - ((ddy - 9) / 9.5) * ((ddy - 9) / 9.5)));
            if (ddist <= radius) {
                // Above ddy 12 the nose is solid trim; below it, only the outer band about one
                // block thick is shell.
                final boolean shell = ddist > radius - 1.1 || ddy > 12;
                final BlockState outer;
                if (ddy > 12) {
                    outer = trim;
                } else if (ddy == 6 || ddy == 7) {
                    // Rows 6 and 7 form the porthole band: WHITE, with CLEAR in three shell
                    // columns on the positive-z side.
                    outer = ddz > 0 && Math.abs(ddx) <= 1 && shell ? CLEAR : WHITE;
                } else {
                    outer = hull;
                }
                // The interior is air over a LIGHT floor at ddy 1. The shell has a one-wide,
                // three-high door at ddx 0 on the positive-z side.
                level.m_7731_(mp.m_122178_(x, surf + ddy, z),
                        !shell ? (ddy == 1 ? LIGHT : AIR)
                                : ((ddy <= 3 && ddz > 0 && Math.abs(ddx) < 1) ? AIR : outer), 2);
            } else if (ddy <= 5 && (ddx == 0 || ddz == 0) && ddist <= 4.4 + (6 - ddy) * 0.5) {
                // Fins run along the four axis lines outside the hull and reach further near the
                // base: to 6.9 at ddy 1 and to 4.9 at ddy 5.
                level.m_7731_(mp.m_122178_(x, surf + ddy, z), trim, 2);
            }
        }
        if (ddx == 0 && ddz == 0) {
            // The ROD tip sits one above the last hull row, on the centre column only.
            level.m_7731_(mp.m_122178_(x, surf + length + 1, z), ROD, 2);
        }
    }

    /** Garden dome: gold-rimmed lawn with flowers and bushes under a glass dome, lamp at the heart. */
    private static void garden(final WorldGenLevel level, final BlockPos.MutableBlockPos mp,
                               final long seed, final int x, final int z, final int surf,
                               final int ddx, final int ddz, final double ddist,
                               final int tree) {
        // The footprint reaches tree + 1.2. The band beyond tree - 0.4 replaces the deck with a
        // GOLD rim.
        if (ddist <= tree + 1.2) {
            if (ddist > tree - 0.4) {
                level.m_7731_(mp.m_122178_(x, surf, z), GOLD, 2);
                // A one-high GOLD kerb stands on the rim, leaving a three-wide gap on the
                // positive-z side that lines up with the dome door.
                if (ddist <= tree + 0.5 && (ddz <= 0 || Math.abs(ddx) > 1)) {
                    level.m_7731_(mp.m_122178_(x, surf + 1, z), GOLD, 2);
                }
            } else {
                // The lawn replaces the deck, with LIGHT on the centre 3x3, where ddist is under
                // 1.5.
                level.m_7731_(mp.m_122178_(x, surf, z), ddist < 1.5 ? LIGHT : GRASS, 2);
                final double deco = hash(seed, x, z, 7240);
                // A hash under 0.07 in the middle band plants a small bush. Otherwise a hash under
                // 0.30 places a flower indexed by deco * 40 modulo five.
                if (ddist > 2.0 && ddist < tree - 2.0 && deco < 0.07) {
                    level.m_7731_(mp.m_122178_(x, surf + 1, z), Blocks.f_49999_.m_49966_(), 2);
                    level.m_7731_(mp.m_122178_(x, surf + 2, z), BUSH, 2);
                    level.m_7731_(mp.m_122178_(x, surf + 3, z), BUSH, 2);
                } else if (ddist > 1.5 && deco < 0.30) {
                    level.m_7731_(mp.m_122178_(x, surf + 1, z),
                            FLOWERS[(int) (deco * 40) % FLOWERS.length].m_49966_(), 2);
                }
            }
            // The glass hemisphere has radius tree and starts two above the deck. It is hollow
            // except at the top, with a 3x3 door gap on the positive-z side in its lowest three
            // rows.
            for (int ddy = 1; ddy <= tree + 1; ddy++) {
                final double hull = Math.sqrt(Math.max(0, (double) tree * tree - ddy * ddy));
                if (ddist <= hull + 0.5 && (ddist > hull - 0.9 || ddy >= tree)) {
                    final boolean door = ddy <= 3 && ddz > 0 && Math.abs(ddx) <= 1;
                    level.m_7731_(mp.m_122178_(x, surf + 1 + ddy, z), door ? AIR : CLEAR, 2);
                }
            }
        }
    }

    /** Beacon: striped cone with a gold ring and a lamp at the top. */
    private static void beacon(final WorldGenLevel level, final BlockPos.MutableBlockPos mp,
                               final int x, final int z, final int surf,
                               final int ddx, final int ddz, final double ddist) {
        final int tall = 9;
        for (int ddy = 1; ddy <= tall; ddy++) {
            // The cone radius shrinks linearly, from 3.24 at ddy 1 to 0.36 at ddy 9. Every third
            // level is WHITE.
            final double radius = 3.6 * (1.0 - ((double) ddy / (tall + 1)));
            if (ddist <= radius + 0.3) {
                level.m_7731_(mp.m_122178_(x, surf + ddy, z),
                        ddy % 3 == 0 ? WHITE : RED, 2);
            }
        }
        // A GOLD ring floats at surf + 4 (tall / 2), between 4.4 and 6 from the anchor.
        if (ddist > 4.4 && ddist < 6.0) {
            level.m_7731_(mp.m_122178_(x, surf + tall / 2, z), GOLD, 2);
        }
        // The tip stacks GOLD, LIGHT, GOLD at the centre, with GOLD on the four side neighbours at
        // the LIGHT level.
        if (ddx == 0 && ddz == 0) {
            level.m_7731_(mp.m_122178_(x, surf + tall + 1, z), GOLD, 2);
            level.m_7731_(mp.m_122178_(x, surf + tall + 2, z), LIGHT, 2);
            level.m_7731_(mp.m_122178_(x, surf + tall + 3, z), GOLD, 2);
        } else if (Math.abs(ddx) + Math.abs(ddz) == 1) {
            level.m_7731_(mp.m_122178_(x, surf + tall + 2, z), GOLD, 2);
        }
    }

    /** Street decoration on a 9-block grid: palms on lawns; lamp posts or leafy lamp trees on pavement. */
    private static void square(final WorldGenLevel level, final BlockPos.MutableBlockPos mp,
                               final long seed, final int x, final int z, final int surf,
                               final boolean park) {
        // Decoration cells are 9 wide, and each has one point placed 3 to 5 blocks into it by
        // hash.
        final int cellx = Math.floorDiv(x, 9);
        final int cellz = Math.floorDiv(z, 9);
        final int px = cellx * 9 + 3 + (int) (hash(seed, cellx, cellz, 7250) * 3.0);
        final int pz = cellz * 9 + 3 + (int) (hash(seed, cellx, cellz, 7251) * 3.0);
        final double roll = hash(seed, cellx, cellz, 7252);
        final int adx = Math.abs(x - px);
        final int adz = Math.abs(z - pz);
        if (park) {
            // Palms grow only in parks and only for roll up to 0.45. Height is 5 plus roll times
            // 8, so 0.3 gives 7.
            if (roll <= 0.45) {
                final int tall = 5 + (int) (roll * 8);
                if (adx == 0 && adz == 0) {
                    for (int i = 1; i <= tall; i++) {
                        level.m_7731_(mp.m_122178_(x, surf + i, z), TRUNK, 2);
                    }
                    level.m_7731_(mp.m_122178_(x, surf + tall + 1, z), FROND, 2);
                } else if ((adx == 0 || adz == 0) && adx + adz <= 3) {
                    // Fronds reach three along each axis at trunk height, with the outermost
                    // dropping one lower. The four diagonal neighbours also get a frond at that
                    // height.
                    level.m_7731_(mp.m_122178_(x, surf + tall - (adx + adz == 3 ? 1 : 0), z), FROND, 2);
                } else if (adx == 1 && adz == 1) {
                    level.m_7731_(mp.m_122178_(x, surf + tall, z), FROND, 2);
                }
            }
        } else if (roll < 0.2 && adx == 0 && adz == 0) {
            // Lamp post: pillar, lantern, glass cap.
            for (int i = 1; i <= 3; i++) {
                // A lamp post stands only at the cell point, and only when roll is under 0.2.
                level.m_7731_(mp.m_122178_(x, surf + i, z), PILLAR, 2);
            }
            level.m_7731_(mp.m_122178_(x, surf + 4, z), LIGHT, 2);
            level.m_7731_(mp.m_122178_(x, surf + 5, z), GLASS, 2);
        } else if (roll > 0.80) {
            // Pavement tree: lamp + leaf ball.
            if (adx == 0 && adz == 0) {
                // The pavement tree has a four-tall ROD stem, with LIGHT at surf + 7 in the middle
                // of the leaf ball.
                for (int i = 1; i <= 4; i++) {
                    level.m_7731_(mp.m_122178_(x, surf + i, z), ROD, 2);
                }
                level.m_7731_(mp.m_122178_(x, surf + 7, z), LIGHT, 2);
            }
            // The leaves switch to the other block when roll is above 0.90.
            final BlockState leaves = (roll > 0.90 ? Blocks.f_50205_
                    : Blocks.f_50209_).m_49966_();
            final double hull = Math.sqrt(adx * adx + adz * adz);
            for (int ddy = 5; ddy <= 9; ddy++) {
                // The leaf ball is a sphere of radius 2.5 (6.25 = 2.5²) centred at surf + 7,
                // giving radius 1.5 at ddy 5 and 9. Its centre block is skipped for the LIGHT.
                final double r = Math.sqrt(Math.max(0, 6.25 - (ddy - 7) * (ddy - 7)));
                if (hull <= r + 0.3 && !(adx == 0 && adz == 0 && ddy == 7)) {
                    level.m_7731_(mp.m_122178_(x, surf + ddy, z), leaves, 2);
                }
            }
        }
    }

}
