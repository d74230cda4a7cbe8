package xyz.sysaro.roadtolaughtale.world.gen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.world.features.FeatureTerrain;
import xyz.sysaro.roadtolaughtale.world.features.RoadIslandLayout;

/**
 * The city of Fishman Island, ten thousand metres down: a rock platform of radius
 * {@value #RADIUS} around (0, 0) with its floor at Y {@value #FLOOR}, under a dome of bubble
 * membrane in a sea that rises to Y 254. Ryugu palace stands in the middle on a terrace at Y
 * {@value #PALACE}; a lift on its terrace leads to the upper bubble (floor Y {@value #UPPER}).
 * Smaller bubbles (satellites) sit around the dome; the dock runs east out of the gate into open
 * water.
 *
 * <p>Fixed, not seeded: {@code FishmanRealm} and the sites name points of it. Every column is
 * answered by {@link #column}; the lot beds are placed by the generator's decoration step.</p>
 */
public final class FishmanCity {

    public static final int HEIGHT = 256;
    /** Water fills the sea up to SEA - 1. */
    public static final int SEA = 255;
    public static final int FLOOR = 70;
    public static final int PALACE = 82;
    public static final int HILLS = 78;
    public static final int UPPER = 194;
    public static final int RADIUS = 176;

    /** Lot bed colours, picked by {@code color / 6}. */
    public static final Block[] BEDS = {Blocks.f_50066_, Blocks.f_50067_, Blocks.f_50017_, Blocks.f_50018_,
            Blocks.f_50023_, Blocks.f_50024_, Blocks.f_50025_, Blocks.f_50027_, Blocks.f_50028_};

    /** The satellite bubbles {x, z, radius}: the Mermaid Cove, the Fishman District and two more. */
    private static final int[][] SATS = {{150, -190, 52}, {-232, 110, 56}, {-40, 245, 46}, {-175, -175, 40}};
    /** Their names, lang {@code roadtolaughtale.realm.town.<name>}. */
    public static final String[] SAT_IDS = {"cove", "district", "coral_hill", "dojo"};

    // Districts of the main city {x, z, radius}.
    private static final int[] PALACE_ZONE = {0, 0, 40};
    private static final int[] MALL = {-124, 0, 22};
    private static final int[] WHEELS = {0, -124, 28};
    private static final int[] CANDY = {-85, -76, 14};
    private static final int[] HILL = {0, 126, 28};
    private static final int[] PLAZA = {-52, -52, 18};
    private static final int[] FOREST = {49, 52, 22};
    private static final int[] CAFE = {-18, 52, 8};
    private static final int[] WORK = {-52, 52, 24};
    private static final int[] GATE = {160, 4, 20};
    private static final int[][] ZONES = {PALACE_ZONE, MALL, WHEELS, CANDY, HILL, PLAZA, FOREST, CAFE, WORK, GATE};
    /** Ring streets of the main city. */
    private static final int[] STREETS = {47, 86, 107, 143};

    private static final BlockState BEDROCK = Blocks.f_50752_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState DEEPSLATE = Blocks.f_152550_.m_49966_();
    private static final BlockState SANDSTONE = Blocks.f_50062_.m_49966_();
    private static final BlockState SAND = Blocks.f_49992_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState WATER = Blocks.f_49990_.m_49966_();
    private static final BlockState PRISMARINE = Blocks.f_50377_.m_49966_();
    private static final BlockState BRICKS = Blocks.f_50378_.m_49966_();
    private static final BlockState DARK = Blocks.f_50379_.m_49966_();
    private static final BlockState POST = Blocks.f_50605_.m_49966_();
    private static final BlockState LIGHT = Blocks.f_50386_.m_49966_();
    private static final BlockState PAVING = Blocks.f_50471_.m_49966_();
    private static final BlockState QUARTZ = Blocks.f_50472_.m_49966_();
    private static final BlockState PILLAR = Blocks.f_50283_.m_49966_();
    private static final BlockState GOLD = Blocks.f_50074_.m_49966_();
    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState MOSS = Blocks.f_152544_.m_49966_();
    private static final BlockState TUFT = Blocks.f_50034_.m_49966_();
    private static final BlockState GLASS = Blocks.f_50203_.m_49966_();
    private static final BlockState PINK_GLASS = Blocks.f_50206_.m_49966_();
    private static final BlockState PLANKS = Blocks.f_50741_.m_49966_();
    private static final BlockState DARK_PLANKS = Blocks.f_50745_.m_49966_();
    private static final BlockState FENCE = Blocks.f_50479_.m_49966_();
    private static final BlockState COUNTER = Blocks.f_50649_.m_49966_();
    private static final BlockState BARREL = Blocks.f_50618_.m_49966_();
    private static final BlockState STONE_BRICKS = Blocks.f_50222_.m_49966_();
    private static final BlockState BRICK = Blocks.f_50076_.m_49966_();
    private static final BlockState WHITE = Blocks.f_50542_.m_49966_();
    private static final BlockState GREY = Blocks.f_50498_.m_49966_();
    private static final BlockState WHITE_CLAY = Blocks.f_50287_.m_49966_();
    private static final BlockState PINK_CLAY = Blocks.f_50293_.m_49966_();
    private static final BlockState PINK = Blocks.f_50496_.m_49966_();
    private static final BlockState SKY = Blocks.f_50545_.m_49966_();
    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final BlockState BLACKSTONE = Blocks.f_50734_.m_49966_();
    private static final BlockState SMOOTH_STONE = Blocks.f_50470_.m_49966_();
    private static final BlockState LOG = Blocks.f_220832_.m_49966_();
    private static final BlockState LEAVES = Blocks.f_220838_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
    private static final BlockState[] FLOWERS = {Blocks.f_50112_.m_49966_(), Blocks.f_50111_.m_49966_(),
            Blocks.f_50114_.m_49966_(), Blocks.f_50113_.m_49966_(), Blocks.f_50119_.m_49966_()};
    private static final BlockState[] WALLS = {PINK_CLAY, Blocks.f_50290_.m_49966_(), Blocks.f_50296_.m_49966_(),
            Blocks.f_50291_.m_49966_(), Blocks.f_50292_.m_49966_(), Blocks.f_50288_.m_49966_()};
    private static final BlockState[] ROOFS = {Blocks.f_50544_.m_49966_(), SKY, Blocks.f_50499_.m_49966_(),
            Blocks.f_50494_.m_49966_(), Blocks.f_50495_.m_49966_(), Blocks.f_50543_.m_49966_()};
    private static final BlockState[] ROUGH = {Blocks.f_50294_.m_49966_(), Blocks.f_50302_.m_49966_(),
            Blocks.f_50299_.m_49966_()};
    private static final BlockState[] WOOL = {Blocks.f_50100_.m_49966_(), Blocks.f_50097_.m_49966_(),
            Blocks.f_50103_.m_49966_(), Blocks.f_50098_.m_49966_(), Blocks.f_50099_.m_49966_(),
            Blocks.f_50042_.m_49966_(), Blocks.f_50108_.m_49966_(), Blocks.f_50096_.m_49966_()};

    /** An air dome standing on a floor: an ellipsoid cut at the floor. */
    private record Bubble(int x, int z, int floor, int rh, int rv) {
        boolean inside(double px, double py, double pz) {
            double dy = py - floor;
            if (dy <= 0) return false;
            double dx = px - x;
            double dz = pz - z;
            return (dx * dx + dz * dz) / ((double) rh * rh) + dy * dy / ((double) rv * rv) < 1.0;
        }
    }

    private static final List<Bubble> BUBBLES = new ArrayList<>();

    static {
        BUBBLES.add(new Bubble(0, 0, FLOOR, RADIUS + 2, 104));
        BUBBLES.add(new Bubble(0, 0, UPPER, 40, 28));
        for (int[] s : SATS) BUBBLES.add(new Bubble(s[0], s[1], FLOOR, s[2], (int) Math.round(s[2] * 0.75)));
    }

    /**
     * A house lot. {@code type}: 0 home, 1 market stall, 2 large home, 3 guard post, 4 shop;
     * {@code color} picks the palette ({@code % 6}) and the bed ({@code / 6}); the door faces
     * {@code door}; {@code rough} lots belong to the Fishman District.
     */
    public record Lot(int x, int z, int type, int color, Direction door, int floor, boolean rough) {
        /** Radius of the building. */
        public int size() {
            return type == 1 || type == 3 ? 2 : type == 0 ? 3 : 4;
        }

        public BlockPos inside() {
            return new BlockPos(x, floor + 1, z);
        }

        /** Just outside the door. */
        public BlockPos front() {
            int s = size() + 1;
            return new BlockPos(x + door.m_122429_() * s, floor + 1, z + door.m_122431_() * s);
        }

        public boolean hasBed() {
            return type == 0 || type == 2;
        }

        /** From the foot to the head: toward the back wall. */
        public Direction bedFacing() {
            return door.m_122424_();
        }

        public BlockPos bedHead() {
            return back(size() - 1);
        }

        public BlockPos bedFoot() {
            return back(size() - 2);
        }

        private BlockPos back(int n) {
            Direction back = bedFacing();
            return new BlockPos(x + back.m_122429_() * n, floor + 1, z + back.m_122431_() * n);
        }
    }

    private static final List<Lot> LOTS = new ArrayList<>();
    /** Market stalls {x, z, colour, dx, dz}, facing (dx, dz). */
    private static final List<int[]> STALLS = new ArrayList<>();
    private static final Map<Long, List<Lot>> LOT_CELLS = new HashMap<>();
    private static final Map<Long, List<int[]>> STALL_CELLS = new HashMap<>();
    /** Salt seed of the fixed layout. */
    private static final long PLAN = 0x46495348L;

    static {
        // Four rings of houses between the ring streets, then the quarters, then the satellites.
        ring(66, 24, 7.5);
        ring(96, 36, 0.0);
        ring(125, 48, 0.0);
        ring(160, 60, 3.0);
        for (int k = 0; k < 6; k++) {
            around(HILL[0], HILL[1], 12, 30 + 60 * k, 2, HILLS, false);
            around(WORK[0], WORK[1], 12, 60 * k, 4, FLOOR, false);
        }
        for (int i = 0; i < SATS.length; i++) {
            int[] s = SATS[i];
            double r = s[2] * 0.62;
            int n = Math.max(5, (int) (2 * Math.PI * r / 15));
            for (int k = 0; k < n; k++) {
                double h = RoadIslandLayout.hash01(PLAN, i, k, 31);
                int type = switch (i) {
                    case 0 -> h < 0.7 ? 0 : 1;
                    case 1 -> h < 0.75 ? 0 : 3;
                    case 2 -> h < 0.6 ? 0 : 2;
                    default -> h < 0.5 ? 3 : 0;
                };
                around(s[0], s[1], r, 360.0 * k / n + 10, type, FLOOR, i == 1);
            }
        }
        // Stalls: round the mall and the plaza, and along the east avenue up to the gate.
        for (int k = 0; k < 8; k++) stallAround(MALL, 14, 22.5 + 45 * k, k);
        for (int k = 0; k < 4; k++) stallAround(PLAZA, 12, 22.5 + 90 * k, k + 3);
        for (int x : new int[] {58, 72, 120, 132}) {
            stall(x, -7, x / 6, 0, 1);
            stall(x, 7, x / 6 + 1, 0, -1);
        }
        for (int k = 0; k < 3; k++) {
            int[] s = SATS[0];
            double a = Math.toRadians(120 * k + 70);
            int x = s[0] + (int) Math.round(Math.cos(a) * 14);
            int z = s[1] + (int) Math.round(Math.sin(a) * 14);
            Direction f = facing(s[0] - x, s[1] - z);
            stall(x, z, k, f.m_122429_(), f.m_122431_());
        }
    }

    private FishmanCity() {}

    /** A ring of lots round the city centre, clear of the avenues and the quarters. */
    private static void ring(int r, int n, double offsetDeg) {
        for (int k = 0; k < n; k++) {
            double h = RoadIslandLayout.hash01(PLAN, r, k, 30);
            int type = h < 0.55 ? 0 : h < 0.7 ? 2 : h < 0.85 ? 4 : h < 0.93 ? 1 : 3;
            double a = Math.toRadians(offsetDeg + 360.0 * k / n);
            int x = (int) Math.round(Math.cos(a) * r);
            int z = (int) Math.round(Math.sin(a) * r);
            int size = type == 1 || type == 3 ? 2 : type == 0 ? 3 : 4;
            if (Math.min(Math.abs(x), Math.abs(z)) < size + 10 || zone(x, z, size + 2) != null) continue;
            // doors face the centre or, one lot in two, the outer street
            Direction door = (k & 1) == 0 || r == 160 ? facing(-x, -z) : facing(x, z);
            add(new Lot(x, z, type, colour(r, k), door, FLOOR, false));
        }
    }

    /** A lot on a circle round a quarter's centre, its door toward that centre. */
    private static void around(int cx, int cz, double r, double deg, int type, int floor, boolean rough) {
        double a = Math.toRadians(deg);
        int x = cx + (int) Math.round(Math.cos(a) * r);
        int z = cz + (int) Math.round(Math.sin(a) * r);
        add(new Lot(x, z, type, colour(cx + x, cz + z), facing(cx - x, cz - z), floor, rough));
    }

    private static int colour(int a, int b) {
        return (int) (RoadIslandLayout.hash01(PLAN, a, b, 32) * BEDS.length * 6);
    }

    private static void add(Lot lot) {
        LOTS.add(lot);
        int s = lot.size() + 1;
        for (int cx = (lot.x() - s) >> 4; cx <= (lot.x() + s) >> 4; cx++)
            for (int cz = (lot.z() - s) >> 4; cz <= (lot.z() + s) >> 4; cz++)
                LOT_CELLS.computeIfAbsent(cell(cx, cz), c -> new ArrayList<>()).add(lot);
    }

    private static void stallAround(int[] zone, double r, double deg, int colour) {
        double a = Math.toRadians(deg);
        int x = zone[0] + (int) Math.round(Math.cos(a) * r);
        int z = zone[1] + (int) Math.round(Math.sin(a) * r);
        Direction f = facing(zone[0] - x, zone[1] - z);
        stall(x, z, colour, f.m_122429_(), f.m_122431_());
    }

    private static void stall(int x, int z, int colour, int dx, int dz) {
        int[] stall = {x, z, Math.floorMod(colour, WOOL.length), dx, dz};
        STALLS.add(stall);
        for (int cx = (x - 2) >> 4; cx <= (x + 2) >> 4; cx++)
            for (int cz = (z - 2) >> 4; cz <= (z + 2) >> 4; cz++)
                STALL_CELLS.computeIfAbsent(cell(cx, cz), c -> new ArrayList<>()).add(stall);
    }

    private static long cell(int cx, int cz) {
        return (long) cx << 32 ^ cz & 0xFFFFFFFFL;
    }

    /** The horizontal direction nearest to (dx, dz). */
    private static Direction facing(double dx, double dz) {
        if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? Direction.EAST : Direction.WEST;
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // ---------------------------------------------------------------------------------------
    // Public layout.
    // ---------------------------------------------------------------------------------------

    /** Every lot, main city and satellites. */
    public static List<Lot> lots() {
        return Collections.unmodifiableList(LOTS);
    }

    /** The satellite bubbles {x, z, radius}, parallel to {@link #SAT_IDS}. */
    public static int[][] sats() {
        int[][] copy = new int[SATS.length][];
        for (int i = 0; i < SATS.length; i++) copy[i] = SATS[i].clone();
        return copy;
    }

    /** The market stalls {x, z, colour, dx, dz}; the customer stands at (x + 2dx, z + 2dz). */
    public static int[][] stalls() {
        int[][] copy = new int[STALLS.size()][];
        for (int i = 0; i < copy.length; i++) copy[i] = STALLS.get(i).clone();
        return copy;
    }

    /** Inside one of the air bubbles (above its floor, under its membrane). */
    public static boolean inBubble(double x, double y, double z) {
        for (Bubble b : BUBBLES) if (b.inside(x, y, z)) return true;
        return false;
    }

    /**
     * The top of the ground: the city floor ({@value #FLOOR}), the palace terrace and its stairs,
     * Gyoverly Hills; the satellites' floor; elsewhere the sea bed, well below {@value #FLOOR}.
     */
    public static int ground(int x, int z) {
        long r2 = (long) x * x + (long) z * z;
        if (r2 <= (long) (RADIUS + 5) * (RADIUS + 5)) {
            if (r2 <= 26 * 26) return PALACE;
            int ax = Math.abs(x);
            int az = Math.abs(z);
            if (Math.min(ax, az) <= 2 && Math.max(ax, az) <= 38) return PALACE - Math.max(0, Math.max(ax, az) - 26);
            double hill = Math.hypot(x - HILL[0], z - HILL[1]);
            if (hill <= 28) return hill <= 20 ? HILLS : HILLS - (int) Math.round(hill - 20);
            return FLOOR;
        }
        if (sat(x, z, 3) >= 0) return FLOOR;
        return 24 + (int) Math.round(5 * FeatureTerrain.valueNoise(PLAN, x / 40.0, z / 40.0, 33));
    }

    // ---------------------------------------------------------------------------------------
    // Columns.
    // ---------------------------------------------------------------------------------------

    private static volatile BlockState membrane;

    /** The membrane block, looked up once the registries are filled. */
    private static BlockState membrane() {
        BlockState state = membrane;
        if (state == null) membrane = state = RTLBlocks.BUBBLE_MEMBRANE.get().m_49966_();
        return state;
    }

    /**
     * The blocks of one column, index = Y from 0; null is air. A fresh array on every call:
     * ground, the sea above it, the bubbles (air inside, membrane on their shell) and the
     * buildings.
     */
    public static BlockState[] column(int x, int z) {
        BlockState[] c = new BlockState[HEIGHT];
        int g = ground(x, z);
        double r = Math.sqrt((double) x * x + (double) z * z);
        int sat = sat(x, z, 3);
        boolean city = r <= RADIUS + 5 || sat >= 0;

        c[0] = BEDROCK;
        for (int y = 1; y < g; y++) c[y] = y < 16 ? DEEPSLATE : y >= g - 3 ? (city ? SANDSTONE : GRAVEL) : STONE;
        c[g] = city ? surface(x, z, r, sat) : (FeatureTerrain.valueNoise(PLAN, x / 7.0, z / 7.0, 34) > 0.4 ? GRAVEL : SAND);
        for (int y = g + 1; y < SEA; y++) c[y] = WATER;

        // solids out in the water: the dock
        dock(c, x, z);

        for (Bubble b : BUBBLES) {
            long dx = x - b.x();
            long dz = z - b.z();
            if (dx * dx + dz * dz > (long) (b.rh() + 1) * (b.rh() + 1)) continue;
            for (int y = Math.max(g, b.floor()) + 1; y <= b.floor() + b.rv(); y++) {
                if (!b.inside(x, y, z)) continue;
                boolean shell = !b.inside(x + 1, y, z) || !b.inside(x - 1, y, z) || !b.inside(x, y, z + 1)
                        || !b.inside(x, y, z - 1) || !b.inside(x, y + 1, z);
                c[y] = shell ? membrane() : null;
            }
        }
        // the floor of the upper bubble and its garden, once the bubble's air is in
        upper(c, x, z);

        if (r <= RADIUS + 5) {
            palace(c, x, z, r);
            quarters(c, x, z, g);
            lamps(c, x, z, g);
        } else if (sat >= 0) {
            int[] s = SATS[sat];
            double d = Math.hypot(x - s[0], z - s[1]);
            if (sat == 0 && d <= 4.5) {
                c[FLOOR] = d > 3.5 ? BRICKS : WATER; // the cove's pool
            } else if (sat != 1 && d < 0.8) {
                c[FLOOR + 1] = POST;
                c[FLOOR + 2] = POST;
                c[FLOOR + 3] = LIGHT;
            }
        }
        List<Lot> lots = LOT_CELLS.get(cell(x >> 4, z >> 4));
        if (lots != null) for (Lot lot : lots) lot(c, x, z, lot);
        List<int[]> stalls = STALL_CELLS.get(cell(x >> 4, z >> 4));
        if (stalls != null) for (int[] stall : stalls) stall(c, x, z, stall);
        return c;
    }

    /** Index of the satellite whose platform (radius + margin) holds the column, or -1. */
    private static int sat(int x, int z, int margin) {
        for (int i = 0; i < SATS.length; i++) {
            long dx = x - SATS[i][0];
            long dz = z - SATS[i][1];
            long r = SATS[i][2] + margin;
            if (dx * dx + dz * dz <= r * r) return i;
        }
        return -1;
    }

    @Nullable
    private static int[] zone(int x, int z, int margin) {
        for (int[] zone : ZONES) {
            long dx = x - zone[0];
            long dz = z - zone[1];
            long r = zone[2] + margin;
            if (dx * dx + dz * dz <= r * r) return zone;
        }
        return null;
    }

    private static double dist(int x, int z, int[] zone) {
        return Math.hypot(x - zone[0], z - zone[1]);
    }

    /** The top block of the floor. */
    private static BlockState surface(int x, int z, double r, int sat) {
        if (sat >= 0) {
            double d = Math.hypot(x - SATS[sat][0], z - SATS[sat][1]);
            if (sat == 1) return d <= 16 ? BLACKSTONE : COARSE;
            if (d <= 8) return sat == 3 ? SMOOTH_STONE : PAVING;
            return sat == 2 ? MOSS : SAND;
        }
        if (r > RADIUS) return BRICKS;
        if (r <= 26) {
            if (x == 0 && z == 20) return LIGHT; // the lift
            if (r <= 16.5) return Math.abs(r - 10) < 0.5 && (x == 0 || z == 0 || Math.abs(x) == Math.abs(z)) ? LIGHT : QUARTZ;
            return ((x + z) & 1) == 0 ? BRICKS : DARK;
        }
        int ax = Math.abs(x);
        int az = Math.abs(z);
        if (Math.min(ax, az) <= 2 && Math.max(ax, az) <= 38) return BRICKS;
        if (dist(x, z, HILL) <= 28) return dist(x, z, HILL) <= 20 ? GRASS : MOSS;
        if (dist(x, z, FOREST) <= FOREST[2]) return MOSS;
        if (dist(x, z, CANDY) <= 9) return WHITE_CLAY;
        if (dist(x, z, PLAZA) <= PLAZA[2]) return Math.abs(dist(x, z, PLAZA) - 14) < 0.5 ? WHITE_CLAY : PAVING;
        if (dist(x, z, MALL) <= MALL[2] || dist(x, z, CAFE) <= 6) return PAVING;
        if (dist(x, z, WHEELS) <= WHEELS[2]) return SMOOTH_STONE;
        if (Math.min(ax, az) <= 3) return Math.min(ax, az) == 0 && Math.max(ax, az) % 10 == 0 ? LIGHT : BRICKS;
        for (int street : STREETS) {
            if (Math.abs(r - street) <= 2) return Math.abs(r - street) < 0.5 && Math.floorMod(x + z, 9) == 0 ? LIGHT : BRICKS;
        }
        return SAND;
    }

    /** Ryugu palace: the hall with its glass dome, Neptune's dais, the throne and the balustrade. */
    private static void palace(BlockState[] c, int x, int z, double r) {
        if (r > 26) return;
        int floor = PALACE;
        int across = Math.min(Math.abs(x), Math.abs(z));
        if (r > 25) {
            if (across > 2) c[floor + 1] = POST;
            return;
        }
        if (r > 16.5) return;
        if (r > 15.5) {
            boolean door = across <= 1;
            for (int y = floor + 1; y <= floor + 10; y++) {
                c[y] = door && y <= floor + 3 ? null : !door && y >= floor + 5 && y <= floor + 7 ? GLASS : BRICKS;
            }
        }
        int roof = hallRoof(r);
        for (int y = Math.min(roof, hallRoof(r + 1) + 1); y <= roof; y++) c[y] = GLASS;
        if (x >= -14 && x <= -8 && Math.abs(z) <= 3) c[floor + 1] = DARK;              // Neptune's dais
        if (x == 6 && Math.abs(z) <= 1) for (int y = floor + 1; y <= floor + 3; y++) c[y] = GOLD; // throne back
    }

    private static int hallRoof(double r) {
        return PALACE + 10 + (int) Math.round(9 * Math.sqrt(Math.max(0, 1 - (r / 16.5) * (r / 16.5))));
    }

    /** The quarters: the mall, the wheel, the candy factory, the plaza, the sea forest, the café, the gate. */
    private static void quarters(BlockState[] c, int x, int z, int g) {
        int f = FLOOR;
        // the mall's obelisk
        if (dist(x, z, MALL) < 1.5) {
            for (int y = f + 1; y <= f + 4; y++) c[y] = PRISMARINE;
            c[f + 5] = LIGHT;
        }
        // the big wheel, turning in the X-Y plane
        if (Math.abs(z - WHEELS[1]) <= 3 && Math.abs(x) <= 24) wheel(c, x, z - WHEELS[1]);
        // the candy factory
        int fx = x - CANDY[0];
        int fz = z - CANDY[1];
        if (Math.abs(fx) <= 7 && Math.abs(fz) <= 6) {
            boolean wall = Math.abs(fx) == 7 || Math.abs(fz) == 6;
            for (int y = f + 1; y <= f + 10; y++) {
                if (!wall) break;
                boolean door = fz == 6 && Math.abs(fx) <= 1 && y <= f + 3;
                boolean window = (y == f + 4 || y == f + 5) && Math.floorMod(fx + fz, 4) == 0;
                c[y] = door ? null : window ? PINK_GLASS : y % 3 == 0 ? WHITE_CLAY : PINK_CLAY;
            }
            c[f + 11] = PINK;
        }
        if (x == CANDY[0] + 5 && z == CANDY[1] - 3) for (int y = f + 12; y <= f + 20; y++) c[y] = BRICK;
        // the plaza's fountain
        double p = dist(x, z, PLAZA);
        if (p <= 3.5) {
            c[f + 1] = p > 2.5 ? BRICKS : WATER;
            if (p < 0.8) {
                c[f + 1] = PRISMARINE;
                c[f + 2] = PRISMARINE;
                c[f + 3] = LIGHT;
            }
        }
        // the sea forest round the Joy Boy stele (52, 52)
        if (dist(x, z, FOREST) <= FOREST[2]) {
            for (int k = 0; k < 8; k++) {
                double a = Math.toRadians(22.5 + 45 * k);
                tree(c, x, z, 52 + (int) Math.round(Math.cos(a) * 13), 52 + (int) Math.round(Math.sin(a) * 13), g, 6);
            }
            if (c[g + 1] == null && Math.hypot(x - 52, z - 52) > 3 && RoadIslandLayout.hash01(PLAN, x, z, 35) < 0.2) {
                c[g + 1] = RoadIslandLayout.hash01(PLAN, x, z, 36) < 0.7 ? TUFT
                        : FLOWERS[(int) (RoadIslandLayout.hash01(PLAN, x, z, 37) * FLOWERS.length)];
            }
        }
        // the café: an open pavilion
        int cx = x - CAFE[0];
        int cz = z - CAFE[1];
        double cd = Math.hypot(cx, cz);
        if (cd <= 6) {
            if ((Math.abs(cx) == 5 && cz == 0) || (cx == 0 && Math.abs(cz) == 5) || (Math.abs(cx) == 4 && Math.abs(cz) == 4)) {
                for (int y = f + 1; y <= f + 3; y++) c[y] = FENCE;
            }
            c[f + 4] = ((int) cd & 1) == 0 ? WHITE : SKY;
        }
        // flowers on Gyoverly Hills
        if (dist(x, z, HILL) <= 20 && c[g + 1] == null && RoadIslandLayout.hash01(PLAN, x, z, 38) < 0.06) {
            c[g + 1] = FLOWERS[(int) (RoadIslandLayout.hash01(PLAN, x, z, 39) * FLOWERS.length)];
        }
        // the east gate: two pillars and a lintel over the avenue
        if (x >= 169 && x <= 171 && Math.abs(z) <= 6) {
            boolean pillar = Math.abs(z) >= 4;
            for (int y = f + 1; y <= f + 13; y++) if (pillar || y >= f + 11) c[y] = y == f + 12 ? DARK : BRICKS;
            if (pillar && x == 170 && Math.abs(z) == 5) c[f + 14] = LIGHT;
        }
    }

    /** The wheel, hub at (0, 97) in the plane dz = 0, radius 22; legs at dz = ±3. */
    private static void wheel(BlockState[] c, int x, int dz) {
        int hub = 97;
        if (Math.abs(dz) == 3 && Math.abs(x) <= 13) {
            int leg = hub - 2 * Math.abs(x);
            for (int y = leg - 1; y <= leg + 1; y++) if (y > FLOOR) c[y] = PILLAR;
        }
        if (x == 0) c[hub] = PILLAR;
        if (dz != 0 && Math.abs(dz) > 1) return;
        for (int k = 0; k < 8; k++) {
            double a = Math.toRadians(45 * k);
            int gx = (int) Math.round(Math.cos(a) * 22);
            int gy = hub + (int) Math.round(Math.sin(a) * 22);
            if (Math.abs(x - gx) <= 1) {
                // a cabin hanging under the rim
                for (int y = gy - 4; y <= gy - 1; y++) {
                    boolean shell = y == gy - 4 || y == gy - 1;
                    c[y] = shell || Math.abs(dz) == 1 && Math.abs(x - gx) == 1 ? WOOL[k] : y == gy - 2 ? GLASS : null;
                }
            }
        }
        if (dz != 0) return;
        for (int y = hub - 23; y <= hub + 23; y++) {
            double dy = y - hub;
            double d = Math.hypot(x, dy);
            if (Math.abs(d - 22) < 0.6) {
                c[y] = WHITE;
            } else if (d < 22) {
                for (int k = 0; k < 4; k++) {
                    double a = Math.toRadians(45 * k);
                    if (Math.abs(x * Math.sin(a) - dy * Math.cos(a)) < 0.55) c[y] = GREY;
                }
            }
        }
    }

    /** A mangrove tree with its trunk at (tx, tz) on ground {@code g}. */
    private static void tree(BlockState[] c, int x, int z, int tx, int tz, int g, int height) {
        int dx = x - tx;
        int dz = z - tz;
        if (Math.abs(dx) > 3 || Math.abs(dz) > 3) return;
        int top = g + height;
        if (dx == 0 && dz == 0) for (int y = g + 1; y < top; y++) c[y] = LOG;
        for (int y = top - 2; y <= top + 2; y++) {
            int dy = y - top;
            if (dx * dx + dz * dz + dy * dy * 2 <= 9 && c[y] == null) c[y] = LEAVES;
        }
    }

    /** Lamp posts along the four avenues, every 12 blocks. */
    private static void lamps(BlockState[] c, int x, int z, int g) {
        int ax = Math.abs(x);
        int az = Math.abs(z);
        int along = Math.max(ax, az);
        if (Math.min(ax, az) != 4 || along < 40 || along > 164 || (along - 40) % 12 != 0) return;
        if (zone(x, z, 0) == MALL || zone(x, z, 0) == WHEELS || zone(x, z, 0) == HILL) return;
        c[g + 1] = POST;
        c[g + 2] = POST;
        c[g + 3] = LIGHT;
    }

    /** The dock: a pier running east from the gate out over the water, on posts. */
    private static void dock(BlockState[] c, int x, int z) {
        if (x < 179 || x > 214 || Math.abs(z) > 3) return;
        c[FLOOR] = PLANKS;
        if (Math.abs(z) == 3 && x % 6 == 0) {
            for (int y = ground(x, z) + 1; y < FLOOR; y++) c[y] = BRICKS;
            if (x == 210) {
                c[FLOOR + 1] = POST;
                c[FLOOR + 2] = LIGHT;
            }
        }
    }

    /** The upper bubble's floor: a garden disc floating above the dome, lit from below. */
    private static void upper(BlockState[] c, int x, int z) {
        double d = Math.hypot(x, z);
        if (d > 41.5) return;
        int bottom = UPPER - 2 - (int) Math.round(8 * Math.sqrt(Math.max(0, 1 - (d / 41.5) * (d / 41.5))));
        for (int y = bottom; y < UPPER; y++) c[y] = y == bottom && Math.floorMod(x * 3 + z, 7) == 0 ? LIGHT : PRISMARINE;
        c[UPPER] = x == 0 && z == 20 ? LIGHT : Math.abs(d - 30.5) <= 1 ? BRICKS : d > 38.5 ? DARK : GRASS;
        for (int k = 0; k < 4; k++) {
            double a = Math.toRadians(45 + 90 * k);
            tree(c, x, z, (int) Math.round(Math.cos(a) * 16), (int) Math.round(Math.sin(a) * 16), UPPER, 7);
        }
        if (c[UPPER] == GRASS && c[UPPER + 1] == null && RoadIslandLayout.hash01(PLAN, x, z, 40) < 0.12) {
            c[UPPER + 1] = FLOWERS[(int) (RoadIslandLayout.hash01(PLAN, x, z, 41) * FLOWERS.length)];
        }
    }

    /** This column's part of a lot: round coral houses, stalls under a canopy, square guard posts. */
    private static void lot(BlockState[] c, int x, int z, Lot lot) {
        int dx = x - lot.x();
        int dz = z - lot.z();
        int size = lot.size();
        Direction door = lot.door();
        int fwd = dx * door.m_122429_() + dz * door.m_122431_();
        int side = dz * door.m_122429_() - dx * door.m_122431_();
        int floor = lot.floor();
        int palette = lot.color() % 6;
        BlockState wall = lot.rough() ? ROUGH[palette % ROUGH.length] : WALLS[palette];
        BlockState roof = lot.rough() ? DARK_PLANKS : ROOFS[palette];
        if (lot.type() == 1) {
            // a market stall: corner posts, a canopy and a counter toward the door
            if (Math.abs(dx) > 2 || Math.abs(dz) > 2) return;
            if (Math.abs(dx) == 2 && Math.abs(dz) == 2) for (int y = floor + 1; y <= floor + 3; y++) c[y] = FENCE;
            if (fwd == 1 && Math.abs(side) <= 1) c[floor + 1] = COUNTER;
            if (fwd == -1 && side == 0) c[floor + 1] = BARREL;
            c[floor + 4] = WOOL[lot.color() % WOOL.length];
            return;
        }
        if (lot.type() == 3) {
            // a guard post: a small square tower with a light on top
            if (Math.abs(dx) > 2 || Math.abs(dz) > 2) return;
            boolean edge = Math.abs(dx) == 2 || Math.abs(dz) == 2;
            for (int y = floor + 1; y <= floor + 5; y++) {
                c[y] = !edge || fwd == 2 && side == 0 && y <= floor + 2 ? null
                        : y == floor + 3 && (dx == 0 || dz == 0) ? GLASS : lot.rough() ? wall : STONE_BRICKS;
            }
            c[floor + 6] = dx == 0 && dz == 0 ? LIGHT : lot.rough() ? DARK_PLANKS : STONE_BRICKS;
            return;
        }
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d > size + 0.5) return;
        int top = floor + 5 + (int) Math.round((size - d) * 0.75);
        if (d > size - 0.5) {
            boolean doorway = fwd == size && side == 0;
            boolean window = fwd == 0 && Math.abs(side) == size;
            for (int y = floor + 1; y < top; y++) {
                c[y] = doorway && y <= floor + 2 ? null : window && (y == floor + 2 || y == floor + 3) ? GLASS : wall;
            }
        } else {
            c[floor] = lot.rough() ? DARK_PLANKS : PLANKS;
            for (int y = floor + 1; y < top; y++) c[y] = null;
            if (lot.type() == 4 && fwd == -(size - 1) && side == 0) c[floor + 1] = BARREL;
        }
        c[top] = dx == 0 && dz == 0 ? LIGHT : roof;
    }

    /** This column's part of a stall: a counter in front, two posts behind and a canopy. */
    private static void stall(BlockState[] c, int x, int z, int[] stall) {
        int dx = x - stall[0];
        int dz = z - stall[1];
        int fwd = dx * stall[3] + dz * stall[4];
        int side = dz * stall[3] - dx * stall[4];
        if (fwd < -1 || fwd > 0 || Math.abs(side) > 1) return;
        int floor = ground(stall[0], stall[1]);
        if (fwd == 0) c[floor + 1] = COUNTER;
        else if (Math.abs(side) == 1) for (int y = floor + 1; y <= floor + 3; y++) c[y] = FENCE;
        c[floor + 4] = WOOL[stall[2]];
    }
}
