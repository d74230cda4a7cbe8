package xyz.sysaro.roadtolaughtale.world;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;

/**
 * The city on top of the Red Line: a walled inner ring with a castle, villas, a fountain and gardens, and, on
 * great-gate worlds, an outer ring with a fort, pens, estates and a gallery under the avenue.
 *
 * <p>All geometry is given in coordinates (a, b) relative to the city's center and a height h above its floor.
 */
public final class MaryGeoise {

    /** Radius of the inner city. */
    public static final int RADIUS = 62;

    /** Height of the city floor above sea level. */
    public static final int HEIGHT = 118;

    public static final int MAX_BUILD = 64;

    private static final int WALL_OUT = RADIUS - 3;
    private static final int WALL_IN = RADIUS - 5;
    private static final int WALL_HEIGHT = 7;

    /** The castle: a walled court with corner towers, centered at a = CASTLE_A. */
    public static final int CASTLE_A = 16;
    private static final int CASTLE_HALF = 17;
    private static final int CASTLE_HEIGHT = 24;
    /** The keep in the middle of the castle, holding the throne room. */
    private static final int KEEP_HALF = 7;
    private static final int KEEP_HEIGHT = 40;

    /** The fountain on the avenue. */
    public static final int FOUNTAIN_A = -30;
    /** The lift shafts at (±SHAFT_A, SHAFT_B): a ladder from sea level up to the floor. */
    public static final int SHAFT_A = 13;
    public static final int SHAFT_B = 24;

    /** Domed villas; each one's door faces the avenue. */
    public static final int[][] VILLAS = {{-36, 26}, {-36, -26}, {-14, 40}, {-14, -40}, {12, 44}, {12, -44}};
    private static final int VILLA_R = 5;

    private static final BlockState PAVING = Blocks.f_50472_.m_49966_();
    private static final BlockState AVENUE = Blocks.f_50281_.m_49966_();
    private static final BlockState WHITE = Blocks.f_50714_.m_49966_();
    private static final BlockState PILLAR = Blocks.f_50283_.m_49966_();
    private static final BlockState ROOF = Blocks.f_50290_.m_49966_();
    private static final BlockState ROOF_DARK = Blocks.f_50296_.m_49966_();
    private static final BlockState GOLD = Blocks.f_50074_.m_49966_();
    private static final BlockState GLASS = Blocks.f_50203_.m_49966_();
    private static final BlockState LIGHT = Blocks.f_50386_.m_49966_();
    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState CARPET = Blocks.f_50350_.m_49966_();
    private static final BlockState WATER = Blocks.f_49990_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState LOG = Blocks.f_50001_.m_49966_();
    private static final BlockState LEAVES = Blocks.f_152471_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
    private static final BlockState BARS = Blocks.f_50183_.m_49966_();
    private static final BlockState LADDER = Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.SOUTH);

    private static final BlockState[] FLOWERS = {
            Blocks.f_50119_.m_49966_(),
            Blocks.f_50118_.m_49966_(),
            Blocks.f_50114_.m_49966_(),
            Blocks.f_50115_.m_49966_(),
            Blocks.f_50071_.m_49966_()
    };

    /** Radius of the city when the outer ring is built (see {@link #great()}). */
    public static final int GREAT_RADIUS = 116;
    private static final int OUTER_IN = 110;
    private static final int OUTER_OUT = GREAT_RADIUS - 3;
    private static final int OUTER_HEIGHT = 10;

    /** The Marine fort in the outer ring. */
    public static final int FORT_A = -66;
    public static final int FORT_B = -58;
    private static final int FORT_HALF_A = 16;
    private static final int FORT_HALF_B = 12;
    /** The pens in the outer ring, opposite the fort across the avenue. */
    public static final int PENS_A = -66;
    /**
     * This is 58, the mirror of FORT_B across the avenue.
     */
    public static final int PENS_B = RADIUS - 4;

    private MaryGeoise() {}

    /** A placed city: its center and the height of its floor. */
    public record Anchor(int x, int z, int floor) {
        public boolean contains(int px, int pz) {
            // The squares are taken in long so the comparison with radius squared cannot overflow.
            long dx = px - x, dz = pz - z;
            // radius() depends on great(), so the same anchor covers 62 or 116 blocks.
            return dx * dx + dz * dz <= (long) radius() * radius();
        }

        public BlockPos stand(int a, int b) {
            // This is the first block above the floor block.
            return new BlockPos(x + a, floor + 1, z + b);
        }
    }

    /** The city's anchor in the overworld, or null when there is none. */
    @Nullable
    public static Anchor anchor(ServerLevel level) {
        // The city exists only in the overworld.
        if (!Level.f_46428_.equals(level.m_46472_())) return null;
        if (OmpWorldCompat.isAvailable()) return MaryGeoiseBuilder.anchor(level);
        // Without omp-world the floor is HEIGHT above sea level.
        return RedLine.exists() ? new Anchor(centerX(), centerZ(), level.m_5736_() + HEIGHT) : null;
    }

    public static int centerX() { return RedLine.radius(); }
    public static int centerZ() { return 0; }

    /** Whether a chunk column touches the city at all. */
    public static boolean chunkTouches(int minX, int minZ) {
        // dx and dz are the distances from the center to the nearest point of the 16x16 column, or
        // 0 on an axis where the center falls within it. For example, with minX 20 past the
        // center, dx is 20.
        int dx = Math.max(Math.max(minX - centerX(), centerX() - (minX + 15)), 0);
        int dz = Math.max(Math.max(minZ - centerZ(), centerZ() - (minZ + 15)), 0);
        return dx * dx + dz * dz <= radius() * radius();
    }

    /** How far the city's base reaches at a given distance from the center; larger toward the middle. */
    public static int overhang(double distance) {
        // The reach shrinks linearly to 6 at the rim. For example, at radius 116 and distance 0 it
        // is 6 + round(104.4) = 110.
        return 6 + (int) Math.round((radius() - distance) * 0.9);
    }

    /**
     * The lift shafts inside the Red Line: a lit passage at sea level leading to each shaft, the ladder up to the
     * floor, and lights along it every 16 blocks.
     */
    @Nullable
    public static BlockState inside(int a, int b, int y, int sea, int floor) {
        // Everything inside lies within one block of SHAFT_B.
        if (Math.abs(b - SHAFT_B) > 1) return null;
        int ak = Math.abs(a);
        if (ak > SHAFT_A && y >= sea && y <= sea + 2)
            return y == sea + 2 && b == SHAFT_B && ak % 4 == 0 ? LIGHT : AIR;
        if (ak == SHAFT_A && b == SHAFT_B && y >= sea && y <= floor) return LADDER;
        // Lights beside the ladder sit at sea + 2, + 18, + 34, and so on.
        if (ak == SHAFT_A && b == SHAFT_B + 1 && y > sea && (y - sea) % 16 == 2) return LIGHT;
        return null;
    }

    /** A column's block at height h above the floor (0 = floor block). */
    public static BlockState at(int a, int b, int h, long seed) {
        double r = Math.sqrt((double) a * a + (double) b * b);

        // The top of each lift shaft's ladder.
        if (Math.abs(a) == SHAFT_A && b == SHAFT_B && h == 0) return LADDER;

        // A small roofed shelter over each shaft top.
        int ka = Math.abs(Math.abs(a) - SHAFT_A);
        int kb = Math.abs(b - SHAFT_B);
        // This is a 5x5 shelter centered on each shaft, with corner pillars up to h 4 and a roof
        // at 5. It is checked before the wall and the buildings, so it overrides them.
        if (ka <= 2 && kb <= 2 && h >= 1) {
            if (h == 5) return ROOF;
            if (ka == 2 && kb == 2 && h <= 4) return PILLAR;
            if (h <= 4) return AIR;
        }

        // The travelator lanes along the avenue.
        if (h == 0) {
            BlockState lane = great() ? travelator(a, b) : null;
            if (lane != null) return lane;
        }

        // The gallery's skylight and the stairwell down to it.
        if (great()) {
            BlockState top = galleryTop(a, b, h);
            if (top != null) return top;
        }

        // Beyond the inner wall on great worlds, the outer ring supplies the floor too.
        if (h == 0) {
            if (r > WALL_OUT && great()) return outer(a, b, 0, r, seed);
            return floor(a, b, r, seed);
        }

        if (r >= WALL_IN && r <= WALL_OUT) {
            // The inner wall: a gate on the avenue, crenellations on top and a raised gatehouse with a gold cap.
            boolean gate = Math.abs(b) <= 3 && h <= 5;
            if (gate) return AIR;
            if (h <= WALL_HEIGHT) return WHITE;
            // This row is checked before the gatehouse, so the crenellation pattern also runs
            // across the gatehouse at this height.
            if (h == WALL_HEIGHT + 1) {
                // atan2 gives radians, so each notch spans 1/60 of a radian, about 0.97 blocks
                // along the wall at radius 58. Even and odd notches alternate merlon and gap.
                int notch = (int) Math.floor(Math.atan2(b, a) * 60.0);
                return Math.floorMod(notch, 2) == 0 ? WHITE : AIR;
            }
            if (Math.abs(b) <= 3 && h <= WALL_HEIGHT + 3) return h == WALL_HEIGHT + 3 && b == 0 ? GOLD : WHITE;
            return AIR;
        }
        if (r > WALL_OUT) return great() ? outer(a, b, h, r, seed) : AIR;

        // The buildings.
        BlockState castle = castle(a - CASTLE_A, b, h);
        if (castle != null) return castle;
        for (int[] villa : VILLAS) {
            // A villa with positive b opens toward negative b, so every door faces the avenue at b
            // = 0.
            BlockState state = villa(a - villa[0], b - villa[1], h, villa[1] > 0);
            if (state != null) return state;
        }

        // The fountain.
        int fa = a - FOUNTAIN_A;
        double fr = Math.sqrt((double) fa * fa + (double) b * b);
        if (fr <= 4.5) {
            if (fr < 0.5) return h <= 3 ? PILLAR : h == 4 ? LIGHT : AIR;
            if (fr > 3.5) return h == 1 ? WHITE : AIR;
            return h == 1 ? WATER : AIR;
        }
        // Lamp posts along the avenue.
        if (Math.abs(b) == 5 && a >= FOUNTAIN_A - 22 && a < FOUNTAIN_A + 27 && Math.floorMod(a, 8) == 0)
            return h <= 3 ? PILLAR : h == 4 ? LIGHT : AIR;

        // Trees and flowers in the gardens.
        if (garden(a, b)) {
            // The gardens form 11x11 cells with the trunk at each cell's center. About 30% of
            // cells hold a tree, and the rest may hold flowers.
            int ta = Math.floorMod(a, 11) - 5, tb = Math.floorMod(b, 11) - 5;
            boolean treeCell = hash(seed, Math.floorDiv(a, 11), Math.floorDiv(b, 11), 3) < 0.30;
            if (treeCell) {
                if (ta == 0 && tb == 0 && h <= 4) return LOG;
                int dh = h - 5;
                // The vertical distance counts double, giving a canopy flatter than a sphere.
                if (h >= 3 && h <= 7 && ta * ta + tb * tb + dh * dh * 2 <= 7) return LEAVES;
            } else if (h == 1 && hash(seed, a, b, 5) < 0.14) {
                // Since hash < 1, the index is always 0..4.
                return FLOWERS[(int) (hash(seed, a, b, 6) * FLOWERS.length) % FLOWERS.length];
            }
        }
        return AIR;
    }

    private static BlockState floor(int a, int b, double r, long seed) {
        // The avenue, edged with gold.
        if (Math.abs(b) <= 3 && a < -1)
            return Math.abs(b) == 3 ? GOLD : AVENUE;
        // The checkered square around the fountain.
        int fa = a - FOUNTAIN_A;
        // The checkered square has a radius of 8 around the fountain.
        if (fa * fa + b * b <= 64) return Math.floorMod(a + b, 2) == 0 ? PAVING : AVENUE;
        if (Math.abs(a - CASTLE_A) <= CASTLE_HALF && Math.abs(b) <= CASTLE_HALF)
            return PAVING;
        if (garden(a, b) && r < WALL_IN)
            return GRASS;
        return PAVING;
    }

    private static boolean garden(int a, int b) {
        // Open ground clear of the avenue, the fountain, the castle, the villas and the shaft tops.
        if (Math.abs(b) <= VILLA_R + 1 || a * a + b * b >= 55 * 55) return false;
        int fa = a - FOUNTAIN_A;
        if (fa * fa + b * b <= 81) return false;
        if (Math.abs(a - CASTLE_A) <= CASTLE_HALF + 3 && Math.abs(b) <= CASTLE_HALF + 3) return false;
        for (int[] villa : VILLAS) {
            int va = a - villa[0], vb = b - villa[1];
            if (va * va + vb * vb <= (VILLA_R + 3) * (VILLA_R + 3)) return false;
        }
        // This keeps a 7x7 square clear around each shaft top.
        return Math.abs(Math.abs(a) - SHAFT_A) > 3 || Math.abs(b - SHAFT_B) > 3;
    }

    /**
     * A round house with a domed roof: a door on one side, four windows, a carpet and a lamp inside, and a gold tip.
     */
    @Nullable
    private static BlockState villa(int a, int b, int h, boolean doorTowardNegativeB) {
        int d2 = a * a + b * b;
        if (d2 > (VILLA_R + 1) * (VILLA_R + 1)) return null;
        double d = Math.sqrt(d2);
        // The shell ring covers 4 < d <= 5.3.
        boolean shell = d > VILLA_R - 1 && d <= VILLA_R + 0.3;
        if (h <= VILLA_R) {
            if (shell) {
                // h 0 never reaches here, so the door is two blocks tall, at h 1..2.
                boolean door = a == 0 && (doorTowardNegativeB ? b < 0 : b > 0) && h <= 2;
                if (door) return AIR;
                boolean window = h == 3 && (Math.abs(a) == VILLA_R && b == 0 || a == 0 && Math.abs(b) == VILLA_R);
                return window ? GLASS : h == VILLA_R ? PILLAR : WHITE;
            }
            if (d <= VILLA_R - 1) {
                if (h == 1 && d <= VILLA_R - 2.5) return CARPET;
                return h == VILLA_R && d < 0.5 ? LIGHT : AIR;
            }
            return null;
        }
        int dh = h - VILLA_R;
        // The dome is a hollow hemisphere of radius 5.3 centered at h = VILLA_R, with its gold tip
        // at h 10.
        double dome = Math.sqrt(d2 + (double) dh * dh);
        if (dome <= VILLA_R + 0.3) {
            if (dome > VILLA_R - 1) return dh == VILLA_R && d < 0.5 ? GOLD : ROOF;
            return AIR;
        }
        return null;
    }

    /** The castle: a curtain wall with a corner tower at each corner and a keep in the middle. */
    @Nullable
    private static BlockState castle(int a, int b, int h) {
        int ma = Math.abs(a), mb = Math.abs(b);
        if (ma > CASTLE_HALF + 2 || mb > CASTLE_HALF + 2) return null;
        // The corner towers are 5x5, centered on each corner of the curtain wall.
        if (ma >= CASTLE_HALF - 2 && mb >= CASTLE_HALF - 2) {
            // A hollow corner tower with floors every 7 blocks and a stepped roof.
            int ta = ma - CASTLE_HALF, tb = mb - CASTLE_HALF;
            int towerTop = 34;
            if (h <= towerTop) {
                boolean edge = Math.abs(ta) == 2 || Math.abs(tb) == 2;
                if (edge) {
                    // Windows sit at h 4, 11, 18, 25 and 32, in the middle of each tower face.
                    return h % 7 == 4 && (ta == 0 || tb == 0) ? GLASS : WHITE;
                }
                return h % 7 == 0 ? WHITE : AIR;
            }
            int rise = h - towerTop;
            // For rise 1..2 the reach is 2, so the full 5x5 is solid roof. At rise 3..4 it is 3x3,
            // and at rise 5..6 a single column with gold at rise 6 (h 40). From rise 7 on it is
            // air.
            int reach = 3 - (rise + 1) / 2;
            if (reach < 0 || Math.abs(ta) > reach || Math.abs(tb) > reach) return AIR;
            return reach == 0 && rise >= 6 ? GOLD : ROOF;
        }
        if (ma > CASTLE_HALF || mb > CASTLE_HALF) return null;

        // The curtain wall, with a gate on the -a side and a crenellated top.
        if (ma == CASTLE_HALF || mb == CASTLE_HALF) {
            // The gate is at a = -1 in city coordinates, facing the avenue, and is 5 wide and 6
            // high.
            if (a == -CASTLE_HALF && mb <= 2 && h <= 6) return AIR;
            if (h <= CASTLE_HEIGHT) {
                boolean window = h % 6 == 4 && (ma == CASTLE_HALF ? mb : ma) % 4 == 2;
                return window ? GLASS : WHITE;
            }
            if (h == CASTLE_HEIGHT + 1) return (ma + mb) % 2 == 0 ? WHITE : AIR;
            return AIR;
        }

        // The keep, with a door on the -a side and a stepped hollow roof.
        if (ma <= KEEP_HALF && mb <= KEEP_HALF) {
            if (ma == KEEP_HALF || mb == KEEP_HALF) {
                if (a == -KEEP_HALF && mb <= 1 && h <= 4) return AIR;
                if (h <= KEEP_HEIGHT) {
                    boolean window = h % 8 == 5 && (ma == KEEP_HALF ? mb : ma) % 3 == 1;
                    return window ? GLASS : WHITE;
                }
            } else if (h <= KEEP_HEIGHT) {
                return throneRoom(a, b, h);
            }
            int rise = h - KEEP_HEIGHT;
            // At rise 1 the reach is 7, equal to KEEP_HALF, so the roof starts on the wall line.
            // It narrows one block per two of rise, with gold at rise 15..16, and only its rim is
            // solid.
            int reach = 8 - (rise + 1) / 2;
            if (rise < 1 || reach < 0 || ma > reach || mb > reach) return AIR;
            if (reach == 0) return GOLD;
            return ma == reach || mb == reach ? (rise % 4 == 0 ? ROOF_DARK : ROOF) : AIR;
        }

        // The court, with a carpet from the gate to the keep.
        if (h == 1 && mb <= 1 && a < -KEEP_HALF) return CARPET;
        return AIR;
    }

    /** The keep's floors; the ground floor holds the gold throne dais, a railing and a carpet up to it. */
    private static BlockState throneRoom(int a, int b, int h) {
        // Floors lie at h 12 and 24 with the ceiling at 40. Only the ground floor is furnished.
        if (h == 12 || h == 24 || h == KEEP_HEIGHT) return h == 12 && a == 0 && b == 0 ? LIGHT : PAVING;
        if (h > 12) return AIR;
        // The dais covers a = 3..5, with the throne's back at a = 5 and its armrests at a = 4.
        if (a >= 3 && a <= 5 && Math.abs(b) <= 2) {
            if (h == 1) return GOLD;
            if (a == 5 && Math.abs(b) <= 1 && h <= 5) return h == 5 && b == 0 ? LIGHT : GOLD;
            if (a == 4 && Math.abs(b) == 1 && h == 2) return GOLD;
            return AIR;
        }
        if (a == 1 && Math.abs(b) <= 4 && h <= 2) return h == 1 ? PILLAR : BARS;
        if (h == 1 && Math.abs(b) <= 1 && a < 1) return CARPET;
        return AIR;
    }

    /** The travelator lanes beside the avenue's center line, running opposite ways on either side. */
    @Nullable
    private static BlockState travelator(int a, int b) {
        int mb = Math.abs(b);
        if (mb < 1 || mb > 2) return null;
        // The lanes run over a = -107..-39 and -21..-4. The gap, -38..-22, is exactly the
        // checkered square around the fountain (-30 ± 8).
        if ((a < -107 || a > -39) && (a < -21 || a > -4)) return null;

        BlockState state = RTLBlocks.TRAVELATOR.get().m_49966_();
        state = state.m_61124_(HorizontalDirectionalBlock.f_54117_,
                b < 0 ? Direction.EAST : Direction.WEST);
        return state;
    }

    /** The stairwell from the surface down to the gallery, one step per block along a. */
    private static boolean stairwell(int a, int b) {
        return (b == STAIR_B || b == STAIR_B + 1) && a >= STAIR_A && a <= STAIR_A + 6;
    }

    /** Surface parts of the gallery: the skylight strip, the top of the stairwell and the rail around it. */
    @Nullable
    private static BlockState galleryTop(int a, int b, int h) {
        // The skylight lies on the center line only. The travelator's |b| of 1..2 never overlaps
        // it.
        if (h == 0 && b == 0 && a >= GALLERY_FROM && a <= GALLERY_TO) return GLASS;
        if (stairwell(a, b)) {
            // The step height rises one per block from -6 at a = -80 to 0 at a = -74. There the
            // stair replaces the floor block. Up to h 4 is cleared for headroom, and null leaves
            // every other layer to the normal rules.
            int step = -GALLERY_DEPTH + (a - STAIR_A);
            return h == step && a > STAIR_A ? STEP
                    : (h > step && h <= 4 ? AIR : null);
        }
        // The rail runs along b = 5 and b = 8 from a = -81 to -75 and closes the low end at a =
        // -81.
        if (h == 1 && a >= STAIR_A - 1 && a < STAIR_A + 6
                && (b == 5 || b == 8 || a == STAIR_A - 1 && (b == 6 || b == 7)))
            return WHITE;
        return null;
    }

    /**
     * Blocks below the floor: the gallery under the avenue with its capstans and lamps, and the stairwell down to it.
     */
    @Nullable
    public static BlockState under(int a, int b, int h) {
        if (h >= 0 || h < -GALLERY_DEPTH) return null;
        int mb = Math.abs(b);
        if (stairwell(a, b)) {
            int step = -GALLERY_DEPTH + (a - STAIR_A);
            // At a = -80 the step lies at gallery depth, so a plain block forms the landing
            // instead of a stair.
            return h == step ? (a > STAIR_A ? STEP : Blocks.f_50222_.m_49966_())
                    : (h > step ? AIR : null);
        }
        // This is the landing at a = -82..-81, which joins the stairwell to the gallery. It has a
        // floor at -6 and is open from -5 to -3.
        if (a >= STAIR_A - 2 && a < STAIR_A && b >= 5 && b <= 7)
            return h == -GALLERY_DEPTH ? Blocks.f_50222_.m_49966_()
                    : h <= -3 ? AIR : null;
        if (a >= GALLERY_FROM && a <= GALLERY_TO && mb <= 5) {
            // Null leaves the gallery's side walls as solid ground, apart from lamps at h -3 every
            // 6 blocks.
            if (mb == 5)
                return h == -3 && Math.floorMod(a, 6) == 0 ? LIGHT : null;
            if (h == -GALLERY_DEPTH) return mb <= 3 ? YARD : Blocks.f_50222_.m_49966_();
            for (int c : CAPSTANS) {
                int ca = a - c;
                // The center check comes before the arms, so the capstan's middle column stays a
                // vertical log from -5 to -2, with a cap at -1.
                if (ca == 0 && b == 0) return h <= -2 ? LOG_OAK : Blocks.f_50075_.m_49966_();
                // Each arm reaches two blocks out at h -4 and is laid along the axis it runs on.
                if (h == -4 && (ca == 0 && mb <= 2 || b == 0 && Math.abs(ca) <= 2))
                    return LOG_OAK.m_61124_(RotatedPillarBlock.f_55923_,
                            ca == 0 ? Direction.Axis.Z : Direction.Axis.X);
            }
            return AIR;
        }
        return null;
    }

    // --- The outer ring ---------------------------------------------------------------
    //
    // Only built when great() holds.

    public static final int[][] CAGES = {{-76, 64}, {-66, 64}, {-56, 64}};
    public static final int[][] ESTATES = {{80, 34}, {80, -34}, {56, 66}, {56, -66}, {24, 84}, {24, -84}};

    private static final BlockState NAVY = Blocks.f_50501_.m_49966_();
    private static final BlockState YARD = Blocks.f_50387_.m_49966_();
    private static final BlockState GRIM = Blocks.f_152589_.m_49966_();
    private static final BlockState DIRT = Blocks.f_50546_.m_49966_();
    private static final BlockState COBBLE = Blocks.f_50652_.m_49966_();
    private static final BlockState STAGE = Blocks.f_50745_.m_49966_();
    private static final BlockState CHAIN = Blocks.f_50184_.m_49966_();

    /** The capstans along the gallery under the avenue. */
    public static final int[] CAPSTANS = {-98, -84, -70, -56};
    public static final int GALLERY_FROM = -104;
    public static final int GALLERY_TO = -44;
    public static final int GALLERY_DEPTH = 6;
    /** Where the stairwell down to the gallery starts. */
    public static final int STAIR_A = -80;
    public static final int STAIR_B = 6;

    private static final BlockState LOG_OAK = Blocks.f_49999_.m_49966_();
    private static final BlockState STEP = Blocks.f_50194_.m_49966_()
            .m_61124_(StairBlock.f_56841_, Direction.EAST);

    /** Whether the outer ring is built: only with the great gate open and without omp-world. */
    public static boolean great() {
        return OceanWorldgen.greatGate() && !OmpWorldCompat.isAvailable();
    }

    /** The city's full radius. */
    public static int radius() {
        return great() ? GREAT_RADIUS : RADIUS;
    }

    private static BlockState outer(int a, int b, int h, double r, long seed) {
        if (r > GREAT_RADIUS) return AIR;

        int ma = Math.abs(a), mb = Math.abs(b);
        int fa = a - FORT_A, fb = b - FORT_B;
        boolean fort = Math.abs(fa) <= FORT_HALF_A && Math.abs(fb) <= FORT_HALF_B;
        int pa = a - PENS_A, pb = b - PENS_B;
        boolean pens = Math.abs(pa) <= FORT_HALF_A && Math.abs(pb) <= FORT_HALF_B;
        boolean avenue = mb <= 3 && r < OUTER_IN;
        boolean marineQuarter = ma > 61 && ma < 108;
        boolean west = a > 8 && r < 108;

        if (h == 0) {
            if (avenue) return mb == 3 ? GOLD : AVENUE;
            // A navy path runs from the hall door at fa = -2 along fb = 0.
            if (fort) return fb == 0 && fa > -2 ? NAVY : YARD;
            if (pens) return hash(seed, a, b, 31) < 0.30 ? Blocks.f_49994_.m_49966_() : DIRT;
            return west && estateGarden(a, b) || planter(a, b, r) >= 2 ? GRASS : PAVING;
        }

        // The outer wall.
        if (r >= OUTER_IN && r <= OUTER_OUT) {
            // A gate on the avenue, crenellations on top and a raised gatehouse with a gold cap.
            if (mb <= 4 && h <= 7) return AIR;
            if (h <= 10) return h == 8 ? ROOF : WHITE;
            if (h == 11) {
                // Each notch here is 1/110 of a radian, about one block along the outer wall at
                // radius 110 to 113.
                int notch = (int) Math.floor(Math.atan2(b, a) * OUTER_IN);
                return Math.floorMod(notch, 2) == 0 ? WHITE : AIR;
            }
            if (mb <= 4 && h <= 14) return h == 14 && b == 0 ? GOLD : WHITE;
            return AIR;
        }
        // The rim beyond the outer wall is left open.
        if (r > OUTER_OUT) return AIR;

        if (fort) return fortress(fa, fb, h);

        if (pens) return pens(pa, pb, h, seed);

        for (int[] estate : ESTATES) {
            BlockState state = villa(a - estate[0], b - estate[1], h, estate[1] > 0);
            if (state != null) return state;
        }

        // Trees in curbed planters.
        int planter = planter(a, b, r);
        if (planter > 0) {
            int ta = Math.floorMod(a, 14) - 7, tb = Math.floorMod(b, 14) - 7, dh = h - 6;
            if (planter == 3 && h <= 5) return LOG;
            // Leaves are checked before the curb, so the canopy can cover curb columns.
            if (h >= 4 && h <= 8 && ta * ta + tb * tb + dh * dh * 2 <= 8) return LEAVES;
            if (planter == 1) return h == 1 ? WHITE : AIR;                 // the curb
            return h == 1 && planter == 2
                    && hash(seed, a, b, 5) < 0.3
                    ? FLOWERS[(int) (hash(seed, a, b, 6) * FLOWERS.length) % FLOWERS.length] : AIR;
        }

        // Lamp posts along the outer avenue.
        if (mb == 5 && marineQuarter
                && Math.floorMod(a, 8) == 0)
            return h <= 3 ? PILLAR : h == 4 ? LIGHT : AIR;

        // Trees and flowers around the estates.
        if (west && estateGarden(a, b)) {
            int ta = Math.floorMod(a, 11) - 5, tb = Math.floorMod(b, 11) - 5;
            if (hash(seed, Math.floorDiv(a, 11), Math.floorDiv(b, 11), 3) < 0.22) {
                if (ta == 0 && tb == 0 && h <= 4) return LOG;
                int dh = h - 5;
                if (h >= 3 && h <= 7 && ta * ta + tb * tb + dh * dh * 2 <= 7) return LEAVES;
            } else if (h == 1 && hash(seed, a, b, 5) < 0.12) {
                return FLOWERS[(int) (hash(seed, a, b, 6) * FLOWERS.length) % FLOWERS.length];
            }
        }
        return AIR;
    }

    /** The planter grid cell at a column: 0 none, 1 curb, 2 soil, 3 trunk. Kept clear of the fort and the pens. */
    private static int planter(int a, int b, double r) {
        // Planters lie only at a <= 8, off the avenue, and between radius 64 and 105.
        if (a > 8 || Math.abs(b) <= 8 || r < 64 || r > OUTER_IN - 5) return 0;
        // PENS_A equals FORT_A, so one a-range excludes both the fort and the pens, with a 4-block
        // margin.
        if (Math.abs(a - PENS_A) <= FORT_HALF_A + 4
                && (Math.abs(b - FORT_B) <= FORT_HALF_B + 4 || Math.abs(b - PENS_B) <= FORT_HALF_B + 4)) return 0;
        int ta = Math.floorMod(a, 14) - 7, tb = Math.floorMod(b, 14) - 7;
        int m = Math.max(Math.abs(ta), Math.abs(tb));
        if (m > 2) return 0;
        return m == 2 ? 1 : (ta == 0 && tb == 0 ? 3 : 2);
    }

    private static boolean estateGarden(int a, int b) {
        if (Math.abs(b) <= 6) return false;
        for (int[] estate : ESTATES) {
            int va = a - estate[0], vb = b - estate[1];
            if (va * va + vb * vb <= 64) return false;
        }
        return true;
    }

    /** The Marine fort: an outer wall with a gate, a hall with a hipped roof, corner lamps and posts in the yard. */
    private static BlockState fortress(int fa, int fb, int h) {
        int ma = Math.abs(fa), mb = Math.abs(fb);

        // The outer wall, with a gate on the +b side and a crenellated top.
        if (ma == FORT_HALF_A || mb == FORT_HALF_B) {
            // The gate lies at fa 5..9 on the wall facing the avenue.
            if (fb == FORT_HALF_B && Math.abs(fa - 7) <= 2 && h <= 5) return AIR;
            if (h <= 8) return h == 7 ? NAVY : WHITE;
            return h == 9 && (ma + mb) % 2 == 0 ? WHITE : AIR;
        }

        // Lamps at the corners of the yard.
        if ((ma == 14 && mb == 10)) {
            return h <= 3 ? PILLAR : h == 4 ? LIGHT : AIR;
        }
        // Posts in the yard.
        if (fa == 12 && (fb == -6 || fb == 6)) {
            return h <= 2 ? Blocks.f_50132_.m_49966_() : h == 3 ? Blocks.f_50335_.m_49966_() : AIR;
        }
        if (fa < -14 || fa > -2 || mb > 9) return AIR;

        // The hall: three storeys with a door on the +a side.
        boolean wall = fa == -14 || fa == -2 || mb == 9;
        if (h <= 18) {
            if (wall) {
                if (fa == -2 && mb <= 1 && h <= 3) return AIR;
                boolean window = h % 6 == 3 && (mb == 9 ? Math.floorMod(fa, 3) == 1 : mb % 3 == 0 && mb > 1);
                return window ? GLASS : (h % 6 == 0 ? NAVY : WHITE);
            }
            if (h == 6 || h == 12 || h == 18) return fa == -8 && fb == 0 && h < 18 ? LIGHT : PAVING;
            if (h == 1 && fa <= -10 && mb <= 2) return Blocks.f_50347_.m_49966_();
            if (fa == -12 && mb <= 1 && h <= 2) return h == 1 ? Blocks.f_50745_.m_49966_() : AIR;
            return AIR;
        }
        // The hipped roof, one block in from the rim per two blocks of rise.
        int rise = h - 18;
        // inA and inB are the insets from the nearest hall wall. The solid shell sits at inset
        // rise - 1, from 0 at rise 1 up to 6 at rise 7, which is the ridge on fa = -8.
        int inA = Math.min(fa + 14, -2 - fa), inB = 9 - mb;
        if (Math.min(inA, inB) >= rise - 1 && rise <= 7)
            return Math.min(inA, inB) == rise - 1 ? NAVY : AIR;
        // The flagpole and its flag.
        if (fa == -8 && fb == 0 && h <= 32) return PILLAR;
        if (fa == -8 && fb >= 1 && fb <= 4 && h >= 29 && h <= 31)
            return h == 30 ? Blocks.f_50105_.m_49966_()
                    : Blocks.f_50041_.m_49966_();
        return AIR;
    }

    /** The pens: three cages, a stage and rubble piles inside a low wall with a gate on the -b side. */
    private static BlockState pens(int pa, int pb, int h, long seed) {
        int ma = Math.abs(pa), mb = Math.abs(pb);
        if (ma == 16 || mb == 12) {
            // The pens' gate faces the avenue and is open at every height.
            if (pb == -12 && Math.abs(pa) <= 2) return AIR;
            return h <= 3 ? GRIM : h == 4 && (ma + mb) % 3 == 0 ? BARS : AIR;
        }
        for (int k = -1; k <= 1; k++) {
            int ca = pa - k * 10, cb = pb - 6;
            if (Math.abs(ca) > 3 || Math.abs(cb) > 3) continue;
            boolean edge = Math.abs(ca) == 3 || Math.abs(cb) == 3;
            if (h == 5) return GRIM;
            // Each cage has a door one wide and two high on its -b side.
            if (h <= 4 && edge) return cb == -3 && ca == 0 && h <= 2 ? AIR : BARS;
            if (h == 4 && ca == 0 && cb == 0) return CHAIN;
            return h <= 4 && h == 1 && Math.abs(ca) == 2 && cb == 2 ? Blocks.f_50335_.m_49966_() : AIR;
        }
        // The stage before the cages.
        if (pa >= -13 && pa <= -4 && pb >= -9 && pb <= -4) {
            if (h == 1) return STAGE;
            if (h == 2 && pb >= -7 && pb <= -6) return CARPET;
            if ((pa == -13 || pa == -4) && pb == -9) return h <= 4 ? Blocks.f_50483_.m_49966_() : h == 5 ? LIGHT : AIR;
            return AIR;
        }
        // Rubble piles beside the stage.
        if (pa >= 3 && pa <= 14 && pb >= -9 && pb <= -2) {
            double pile = hash(seed, pa, pb, 41);
            // About 18% of columns get 2 blocks and 27% get 1. Height 0 places nothing, since h
            // starts at 1.
            int height = pile < 0.18 ? 2 : pile < 0.45 ? 1 : 0;
            if (h <= height) return hash(seed, pa, pb, 43) < 0.30 ? Blocks.f_50334_.m_49966_() : COBBLE;
        }
        return AIR;
    }

    /** A seeded hash of a column and a salt, in [0,1). */
    private static double hash(long seed, int x, int z, int salt) {
        // Every multiplier is a long, so x, z and salt widen before multiplying and no int
        // overflow occurs. The xor-shift and multiply steps spread the bits, and the top 53 bits
        // become a double, so the result always lies in [0,1).
        long v = seed * 0x5851F42D4C957F2DL + x * 341873128712L + z * 132897987541L + salt * 9871L;
        v ^= v >>> 33;
        v *= -49064778989728563L;
        v ^= v >>> 33;
        return (v >>> 11) / (double) (1L << 53);
    }
}
