package xyz.sysaro.roadtolaughtale.world.features;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;

import xyz.sysaro.roadtolaughtale.blocks.LorePoneglyphBlock;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;

/**
 * How one story island looks: its {@link #rawGround ground shape}, what it adds to a {@link StoryPlan plan}, its {@link #terrain ground}
 * column by column, and every {@link #drawPiece piece} built on it.
 */
abstract class StoryTheme {

    /* Piece kinds drawn by {@link #drawPiece}; NONE also marks a column without ground. */
    static final int NONE = Integer.MIN_VALUE;
    static final int BUILDING = 1;
    static final int ROUND = 2;
    static final int PLANTER = 3;
    static final int LAMP = 4;
    static final int STALL = 5;
    static final int RESERVE = 6;
    static final int BUBBLE_LAMP = 7;

    /* The different roofs a building can wear, from {@link #palette}. */
    static final int ROOF_GABLE = 0;
    static final int ROOF_FLAT = 1;
    static final int ROOF_DOME = 2;
    static final int ROOF_HIP = 3;

    /* {@link StoryPlan.Piece} flags. */
    static final int SIDE = 0b11; // the way the door faces: 0 +u, 1 -u, 2 +v, 3 -v
    static final int PUBLIC = 0b100; // nobody lives here: no bed, no rug
    static final int BALCONY = 0b1000; // a balcony with tall windows on the upper floors of the front
    static final int AWNING = 0b1_0000; // a wool awning over the door
    static final int FLOWERS = 0b10_0000; // flowering leaves along the walls of the upper floors
    static final int CHIMNEY = 0b100_0000; // a chimney in one corner
    static final int STOREY = 4; // blocks per storey inside a building

    private static final Map<StoryIsland, StoryTheme> THEMES = Map.of(
        StoryIsland.WATER_7, new Water7Theme(),
        StoryIsland.ALABASTA, new AlabastaTheme(),
        StoryIsland.SKYPIEA, new SkypieaTheme(),
        StoryIsland.SABAODY, new SabaodyTheme(),
        StoryIsland.FISHMAN_ISLAND, new DiveSiteTheme(),
        StoryIsland.ENIES_LOBBY, new EniesLobbyTheme());

    /**
     * Returns null for an island without a theme; Map.of maps throw on a null key.
     */
    static StoryTheme of(StoryIsland island) {
        return THEMES.get(island);
    }

    /* The slice of heights the current pass may write to, or none for no limit. */
    private static final ThreadLocal<int[]> BAND = new ThreadLocal<>();

    /**
     * Both ends are inclusive: band(60, 70) lets heights 60 to 70 through. With low above high
     * nothing is written.
     */
    static void band(int low, int high) {
        BAND.set(new int[] { low, high });
    }

    static void noBand() {
        BAND.remove();
    }

    /** Whether writing a block at the given height stays inside the current band. */
    static boolean allowed(int y) {
        int[] band = BAND.get();
        return band == null || (y >= band[0] && y <= band[1]);
    }

    /* --- the ground itself --- */

    /** The ground shape at a point of the plan. */
    abstract double rawGround(StoryPlan plan, int u, int v);

    /** What to add to the plan: pieces, piers, lore. */
    abstract void design(StoryPlan plan);

    /* --- what to do in each column --- */

    /** Build the ground of one column. Return the top of it, or {@link #NONE}. */
    abstract int terrain(WorldGenLevel level, RandomSource random, StoryPlan plan, int x, int z, int u, int v);

    /** Decorate the finished ground of a column at or above the sea. Default does nothing. */
    void decorate(WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v, int top) {
    }

    /** The materials of the pieces of one style. */
    Palette palette(int style) {
        // Every style falls back to the plain palette.
        return PLAIN;
    }

    /**
     * Build the part of a {@link StoryPlan.Piece} in this column: {@link #building buildings}, {@link #roundHouse round houses}, {@link #planter planters},
     * {@link #lamp lamps}, {@link #stall stalls} and {@link #bubbleLamp bubble lamps}. {@link #RESERVE} pieces build nothing at all.
     */
    void drawPiece(WorldGenLevel level, RandomSource random, StoryPlan plan, StoryPlan.Piece piece, int x, int z, int u, int v) {
        // RESERVE pieces and unknown kinds build nothing.
        switch (piece.kind()) {
            case BUILDING -> building(level, random, plan, piece, palette(piece.style()), x, z, u, v);
            case ROUND -> roundHouse(level, random, plan, piece, palette(piece.style()), x, z, u, v);
            case PLANTER -> planter(level, plan, piece, x, z, u, v);
            case LAMP -> lamp(level, piece, x, z, u, v);
            case STALL -> stall(level, plan, piece, x, z, u, v);
            case BUBBLE_LAMP -> bubbleLamp(level, piece, x, z, u, v);
            case RESERVE -> {
            }
            default -> {
            }
        }
    }

    /** Runs last for each column, after pieces, piers and lore. Default does nothing. */
    void finish(WorldGenLevel level, RandomSource random, StoryPlan plan, int x, int z, int u, int v, int top) {
    }

    /** Builds one column: ground, decoration, pieces, piers, lore steles, then {@link #finish}. */
    final void column(WorldGenLevel level, RandomSource random, StoryPlan plan, int x, int z) {
        // Terrain runs first because its top feeds decorate and the piers, and the pieces drawn
        // after it overwrite the ground they stand in.
        int u = plan.u(x, z);
        int v = plan.v(x, z);
        int top = terrain(level, random, plan, x, z, u, v);
        if (top != NONE && top >= plan.sea) {
            decorate(level, plan, x, z, u, v, top);
        }
        // plan.near is only a coarse lookup; piece.near decides whether the piece really reaches
        // this column.
        for (StoryPlan.Piece piece : plan.near(u, v)) {
            if (piece.near(u, v)) {
                drawPiece(level, random, plan, piece, x, z, u, v);
            }
        }
        // Every pier is tried in every column; pier() itself drops columns outside its own strip.
        for (StoryPlan.Pier pier : plan.piers) {
            pier(level, plan, pier, x, z, u, v, top);
        }
        for (StoryPlan.Lore entry : plan.lore) {
            // The stele spans 7x7 columns (3 either side of its centre). Only its floor height is
            // tested against the band, so a stele is built in the pass that holds its floor.
            if (Math.abs(u - entry.u()) <= 3 && Math.abs(v - entry.v()) <= 3 && allowed(entry.floorY())) {
                BlockState stele = RTLBlocks.LORE_PONEGLYPH.get().m_49966_().m_61124_(LorePoneglyphBlock.LORE, entry.lore().ordinal());
                Monolith.column(level, x, z, plan.world(entry.u(), entry.floorY(), entry.v()), Monolith.Spec.lore(stele, plan.dir(entry.du(), entry.dv())));
            }
        }
        finish(level, random, plan, x, z, u, v, top);
    }

    /** A pier: a plank deck on posts over the water, with fence posts and lanterns along its edges. */
    static void pier(WorldGenLevel level, StoryPlan plan, StoryPlan.Pier pier, int x, int z, int u, int v, int top) {
        // along and across are the column's offset projected on the pier's heading and its
        // sideways normal, which takes du, dv to be a unit step. Pier at (0,0) heading (1,0),
        // column (5,-2): along 5, across -2, an edge column.
        int ru = u - pier.u();
        int rv = v - pier.v();
        int along = ru * pier.du() + rv * pier.dv();
        int across = -ru * pier.dv() + rv * pier.du();
        // The strip out to 7 sideways and one past each end is wider than the deck, so the water
        // around the deck gets dredged too.
        if (along < -1 || along > pier.length() + 1 || Math.abs(across) > 7) {
            return;
        }
        // Ground more than 24 above the deck counts as no ground here; only ground from deck
        // height up to that counts as land.
        boolean sky = top != NONE && top > pier.deckY() + 24;
        boolean land = top != NONE && top >= pier.deckY() && !sky;
        // Only past the first third of the pier, so the end near the shore keeps its ground.
        if (!land && along > pier.length() / 3 && (top == NONE || sky)) {
            dredge(level, x, z, plan.sea - 9, plan.sea);
        }
        // The deck itself is 5 wide (across -2..2) and runs from along 0 to along length.
        if (land || along < 0 || along > pier.length() || Math.abs(across) > 2) {
            return;
        }
        int deck = pier.deckY();
        boolean edge = Math.abs(across) == 2;
        set(level, x, deck, z, edge ? log(Blocks.f_50005_, plan.axis(pier.du() != 0)) : Blocks.f_50741_.m_49966_());
        fill(level, x, z, deck + 1, deck + 3, Blocks.f_50016_.m_49966_());
        // along is never negative here, so % gives a post every 5 blocks along each edge and a
        // lantern on every second post.
        if (edge && along % 5 == 0) {
            postDown(level, x, z, deck - 1, log(Blocks.f_50000_, Direction.Axis.Y));
            set(level, x, deck + 1, z, Blocks.f_50479_.m_49966_());
            if (along % 10 == 0) {
                set(level, x, deck + 2, z, Blocks.f_50681_.m_49966_());
            }
        } else if (along == pier.length() && !edge) {
            set(level, x, deck + 1, z, Blocks.f_50479_.m_49966_());
        }
    }

    /** Fill the column with water from {@code floor} up to the sea level. */
    static void dredge(WorldGenLevel level, int x, int z, int floor, int sea) {
        // Only the sea height is tested against the band: the whole column is filled in the pass
        // that holds sea level, or not at all.
        if (!allowed(sea)) {
            return;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockState water = Blocks.f_49990_.m_49966_();
        // floor inclusive, sea exclusive: floor sea - 9 gives 9 blocks of water below sea level.
        for (int y = floor; y < sea; y++) {
            cursor.m_122178_(x, y, z);
            // Columns already filled are not rewritten.
            if (!level.m_8055_(cursor).m_60713_(Blocks.f_49990_)) {
                level.m_7731_(cursor, water, 2);
            }
        }
    }

    /** A post running down from {@code fromY} until it meets solid ground. */
    static void postDown(WorldGenLevel level, int x, int z, int fromY, BlockState state) {
        // Only the start height is tested against the band; the blocks written below it are not
        // clipped.
        if (!allowed(fromY)) {
            return;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Scans at most 80 blocks and never down to the level's lowest height.
        for (int y = fromY; y > fromY - 80 && y > level.m_141937_(); y--) {
            cursor.m_122178_(x, y, z);
            BlockState existing = level.m_8055_(cursor);
            // Stops at the first block that is not empty, holds no fluid and passes the m_280296_
            // test; that block is kept.
            if (!existing.m_60795_() && level.m_6425_(cursor).m_76178_() && existing.m_280296_()) {
                return;
            }
            level.m_7731_(cursor, state, 2);
        }
    }

    /** The y of the surface at a column, scanning down from {@code fromY}, or {@code fromY - 80} if there is none. */
    static int floorBelow(WorldGenLevel level, int x, int z, int fromY) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = fromY; y > fromY - 80 && y > level.m_141937_(); y--) {
            cursor.m_122178_(x, y, z);
            BlockState existing = level.m_8055_(cursor);
            // Same stopping test as postDown, so a post from this height lands on the floor found
            // here.
            if (!existing.m_60795_() && level.m_6425_(cursor).m_76178_() && existing.m_280296_()) {
                return y;
            }
        }
        // Returned both when nothing was found within 80 blocks and when the scan reached the
        // level's lowest height first.
        return fromY - 80;
    }

    /* --- pieces --- */

    /** The materials of a building: walls, floor, roof, door, and the loot table of its chests ({@code null} for no chests). */
    record Palette(BlockState wall, BlockState corner, BlockState floor,
            BlockState base, Block roofStairs, BlockState roofFull, BlockState trim, @Nullable Block door, @Nullable ResourceLocation loot,
            BlockState window, int roof) {
    }

    /** Visitor for {@link #cells}. */
    interface CellVisitor {
        void visit(int u, int v, double value);
    }

    /* --- shared builders --- */

    static final Palette PLAIN = new Palette(Blocks.f_50705_.m_49966_(),
            Blocks.f_49999_.m_49966_(), Blocks.f_50741_.m_49966_(),
            Blocks.f_50652_.m_49966_(), Blocks.f_50269_,
            Blocks.f_50741_.m_49966_(), Blocks.f_50010_.m_49966_(),
            Blocks.f_50154_, BuiltInLootTables.f_78755_, Blocks.f_50185_.m_49966_(), ROOF_GABLE);

    static final Block[] AWNING_WOOL = {
            Blocks.f_50108_, Blocks.f_50105_, Blocks.f_50107_, Blocks.f_50042_,
            Blocks.f_50098_, Blocks.f_50097_, Blocks.f_50104_,
            Blocks.f_50103_, Blocks.f_50100_
    };

    private static final Block[] BEDS = {
            Blocks.f_50028_, Blocks.f_50025_, Blocks.f_50027_, Blocks.f_50018_,
            Blocks.f_50017_, Blocks.f_50066_, Blocks.f_50067_, Blocks.f_50024_, Blocks.f_50023_
    };

    private static final Block[] RUGS = {
            Blocks.f_50350_, Blocks.f_50347_, Blocks.f_50349_, Blocks.f_50337_,
            Blocks.f_50339_, Blocks.f_50346_, Blocks.f_50348_, Blocks.f_50345_
    };

    /** Whether the room is big enough for a bed, along its length or across it. */
    static boolean roomForBed(int hu, int hv) {
        // hu and hv are half sizes; the bed takes two blocks next to the corner at -(hu - 1), -(hv
        // - 1), so one half size must be at least 3 and the other at least 2.
        return (hv >= 3 && hu >= 2) || (hu >= 3 && hv >= 2);
    }

    /**
     * Adds a rectangular {@link #building} to the plan, and registers a home spot inside it when someone lives there and a bed fits.
     *
     * @return the piece, so a theme can hang something of its own on it.
     */
    static StoryPlan.Piece house(StoryPlan plan, int u, int v, int y, int hu, int hv, int floors, int style, int data, int margin) {
        StoryPlan.Piece piece = plan.addPiece(BUILDING, u, v, y, hu, hv, floors, style, data, margin);
        if ((data & PUBLIC) == 0 && roomForBed(hu, hv)) {
            // One block in from the corner where the bed's head goes; with hu = hv = 3 the home is
            // at (u - 1, v - 1), on top of the floor at y.
            plan.home(u - (hu - 2), y + 1, v - (hv - 2));
        }
        return piece;
    }

    /** Adds a {@link #roundHouse round house} to the plan, and registers a home spot near its back wall when someone lives there and it is wide enough. */
    static StoryPlan.Piece roundHome(StoryPlan plan, int u, int v, int y, int radius, int wallHeight, int style, int data, int margin) {
        StoryPlan.Piece piece = plan.addPiece(ROUND, u, v, y, radius, radius, wallHeight, style, data, margin);
        if ((data & PUBLIC) == 0 && radius >= 3) {
            int[] f = forward(data & SIDE); // toward the door
            // The bed row sits at -(radius - 1) from the centre, so this is one block in front of
            // it: radius 3 gives -1.
            int back = -(radius - 2); // near the back wall
            plan.home(u + back * f[0], y + 1, v + back * f[1]);
        }
        return piece;
    }

    /** The unit step pointing out of the SIDE flag's door. */
    static int[] forward(int side) {
        // Only the low two bits count; side 3 falls to the default.
        return switch (side) {
            case 0 -> new int[] { 1, 0 };
            case 1 -> new int[] { -1, 0 };
            case 2 -> new int[] { 0, 1 };
            default -> new int[] { 0, -1 };
        };
    }

    /** Every column of a rectangular building: foundation, floors with walls, windows, door and ladder shaft, furniture, the facade trimmings and the roof. */
    static void building(WorldGenLevel level, RandomSource random, StoryPlan plan, StoryPlan.Piece piece,
            Palette pal, int x, int z, int u, int v) {
        int du = u - piece.u();
        int dv = v - piece.v();
        int hu = piece.hu();
        int hv = piece.hv();
        int adu = Math.abs(du);
        int adv = Math.abs(dv);
        // One ring past the walls is let through for the facade and the roof eaves.
        if (adu > hu + 1 || adv > hv + 1) {
            return;
        }
        int floors = Math.max(1, piece.h());
        int y = piece.y();
        // Top is the ceiling height: walls of the last storey end at top - 1.
        int top = y + floors * STOREY;
        int data = piece.data();
        int side = data & SIDE;
        boolean inside = adu <= hu && adv <= hv;
        // The ladder shaft sits in the inner corner at (-(hu - 1), hv - 1), and only when there
        // are upper floors.
        boolean ladderCol = floors > 1 && du == -(hu - 1) && dv == hv - 1;
        // A public building whose palette has no door gets an empty doorway instead of the
        // fallback door.
        Block doorBlock = pal.door() != null ? pal.door() : (data & PUBLIC) != 0 ? null : Blocks.f_50154_;

        if (inside) {
            // The foundation reaches a full storey down, under the floor at y.
            fill(level, x, z, y - STOREY, y - 1, pal.base());
            set(level, x, y, z, pal.floor());
            boolean wallU = adu == hu;
            boolean wallV = adv == hv;
            boolean wall = wallU || wallV;
            boolean door = isDoor(side, du, dv, hu, hv);
            Direction out = doorFacing(plan, side);
            /* The front wall, without its corners. */
            boolean front = wall && (!wallU || !wallV) && (wallU ? du > 0 ? 0 : 1 : dv > 0 ? 2 : 3) == side;
            // Three wide: the middle of the front wall and one either side.
            boolean frenchWindow = front && (data & BALCONY) != 0 && (wallU ? adv : adu) <= 1;
            for (int f = 0; f < floors; f++) {
                int fy = y + f * STOREY;
                if (f > 0) {
                    set(level, x, fy, z, wall ? pal.trim() : ladderCol ? ladder(plan) : pal.floor());
                }
                for (int yy = fy + 1; yy < fy + STOREY; yy++) {
                    BlockState state = Blocks.f_50016_.m_49966_();
                    if (wall) {
                        state = wallU && wallV ? pal.corner() : pal.wall();
                        // The door takes the two lowest blocks of the ground storey; the block
                        // above it stays wall.
                        if (f == 0 && door && yy <= fy + 2 && doorBlock != null) {
                            state = doorBlock.m_49966_().m_61124_(DoorBlock.f_52726_, out)
                                    .m_61124_(DoorBlock.f_52728_, DoorHingeSide.LEFT)
                                    .m_61124_(DoorBlock.f_52730_, yy == fy + 1 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
                        } else if (f == 0 && door && yy <= fy + 2) {
                            state = Blocks.f_50016_.m_49966_(); // an open doorway
                        } else if (f > 0 && frenchWindow && yy <= fy + 2) {
                            /* A tall window opening onto the balcony */
                            state = pane(plan, pal.window(), !wallU);
                        } else if ((!wallU || !wallV) && yy == fy + 2 && (wallU ? adv : adu) % 3 == 1) {
                            state = pane(plan, pal.window(), !wallU);
                        }
                    } else if (ladderCol && f < floors - 1) {
                        state = ladder(plan);
                    }
                    set(level, x, yy, z, state);
                }
            }
            if (!wall && !ladderCol) {
                furnish(level, random, plan, piece, pal, x, z, du, dv, hu, hv);
            }
            /* A lantern hangs at the centre of each storey, under its ceiling. */
            if (!wall && du == 0 && dv == 0) {
                for (int f = 0; f < floors; f++) {
                    set(level, x, y + f * STOREY + STOREY - 1, z, hangingLantern());
                }
            }
        } else {
            facade(level, plan, piece, x, z, du, dv, hu, hv, floors);
        }
        // Run for the facade ring too, so gable and hip roofs overhang the walls by one block.
        roof(level, plan, piece, pal, x, z, du, dv, hu, hv, top, inside);
        // Same corner as the chest, and needs hu and hv of at least 2 for it to lie inside the
        // walls.
        if ((data & CHIMNEY) != 0 && du == hu - 1 && dv == -(hv - 1) && hu >= 2 && hv >= 2) {
            chimney(level, pal, x, z, hu, hv, top);
        }
    }

    /** Whether a rim column is where the door is.*/
    private static boolean isDoor(int side, int du, int dv, int hu, int hv) {
        return switch (side) {
            case 0 -> du == hu && dv == 0;
            case 1 -> du == -hu && dv == 0;
            case 2 -> dv == hv && du == 0;
            default -> dv == -hv && du == 0;
        };
    }

    /** The way a door stands that faces out through the SIDE flag's wall. */
    static Direction doorFacing(StoryPlan plan, int side) {
        return switch (side) {
            case 0 -> plan.dir(1, 0);
            case 1 -> plan.dir(-1, 0);
            case 2 -> plan.dir(0, 1);
            default -> plan.dir(0, -1);
        };
    }

    /** The point {@code distance} steps out in front of a piece's door, wherever it faces. */
    static int[] doorstep(StoryPlan.Piece piece, int distance) {
        return switch (piece.data() & SIDE) {
            case 0 -> new int[] { piece.u() + piece.hu() + distance, piece.v() };
            case 1 -> new int[] { piece.u() - piece.hu() - distance, piece.v() };
            case 2 -> new int[] { piece.u(), piece.v() + piece.hv() + distance };
            default -> new int[] { piece.u(), piece.v() - piece.hv() - distance };
        };
    }

    private static BlockState ladder(StoryPlan plan) {
        // Faces -v, so it hangs on the +v wall beside the shaft column.
        return Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, plan.dir(0, -1));
    }

    /**
     * The trimmings just outside a house wall: the awning over the front door, the balcony on the upper floors of the front, and flowering leaves on
     * the upper floors, as the piece's flags say.
     */
    private static void facade(WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece,
            int x, int z, int du, int dv, int hu, int hv, int floors) {
        int adu = Math.abs(du);
        int adv = Math.abs(dv);
        int wallSide;
        int along;
        int halfLen;
        // Only columns one block out from a wall and not in line with its outermost block; the
        // ring's corners get nothing.
        if (adu == hu + 1 && adv <= hv - 1) {
            wallSide = du > 0 ? 0 : 1;
            along = dv;
            halfLen = hv;
        } else if (adv == hv + 1 && adu <= hu - 1) {
            wallSide = dv > 0 ? 2 : 3;
            along = du;
            halfLen = hu;
        } else {
            return;
        }
        int data = piece.data();
        int y = piece.y();
        boolean front = wallSide == (data & SIDE);
        boolean alongU = wallSide >= 2;
        int a = Math.abs(along);
        /* A striped awning over the front, its colour picked by the piece's hash. */
        if (front && (data & AWNING) != 0 && a <= halfLen - 1) {
            // Index = floor(hash * 9); a hash of 0.5 picks entry 4. The hash is per piece, so
            // every awning column of one house shares one colour.
            Block wool = AWNING_WOOL[(int) (plan.hash(piece.u(), piece.v(), 641) * AWNING_WOOL.length)];
            set(level, x, y + STOREY - 1, z, (Math.floorMod(along, 2) == 0 ? wool : Blocks.f_50041_).m_49966_());
        }
        int reach = Math.min(2, halfLen - 1); // the balcony spans up to two blocks either side of the middle
        for (int f = 1; f < floors; f++) {
            int fy = y + f * STOREY;
            if (front && (data & BALCONY) != 0 && a <= reach) {
                /* The balcony floor and its railing. */
                set(level, x, fy, z, topSlab(Blocks.f_50405_));
                set(level, x, fy + 1, z, connect(plan, Blocks.f_50483_.m_49966_(), alongU, along > -reach, along < reach));
            } else if ((data & FLOWERS) != 0 && a % 3 == 1 && a < halfLen) {
                set(level, x, fy + 1, z, leaves(Blocks.f_152471_));
            }
        }
    }

    /** A chimney column above the roof with a cap on top; dome roofs get none. */
    private static void chimney(WorldGenLevel level, Palette pal, int x, int z,
            int hu, int hv, int top) {
        // Gable and hip roofs are 2 high above top at the chimney corner, so a 4-block chimney
        // stands 2 clear of them; a flat roof with its trim is 2 high in all.
        int roofHeight = switch (pal.roof()) {
            case ROOF_FLAT -> 2;
            case ROOF_DOME -> -1;
            default -> 4;
        };
        if (roofHeight < 0) {
            return;
        }
        fill(level, x, z, top + 1, top + roofHeight, Blocks.f_50076_.m_49966_());
        set(level, x, top + roofHeight + 1, z, Blocks.f_50683_.m_49966_());
    }

    /**
     * The roof, as {@link Palette#roof} says - a ridge with gable ends, a flat top, a dome, or a hip roof - starting at {@code top},
     * with the attic cleared if {@code inside}.
     */
    private static void roof(WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece, Palette pal,
            int x, int z, int du, int dv, int hu, int hv, int top, boolean inside) {
        if (pal.roof() == ROOF_FLAT) {
            if (!inside) {
                return;
            }
            set(level, x, top, z, pal.roofFull());
            if (Math.abs(du) == hu || Math.abs(dv) == hv) {
                set(level, x, top + 1, z, pal.trim());
            }
            return;
        }
        if (pal.roof() == ROOF_DOME) {
            if (!inside) {
                return;
            }
            set(level, x, top, z, pal.roofFull());
            if (Math.abs(du) == hu || Math.abs(dv) == hv) {
                set(level, x, top + 1, z, pal.trim());
            }
            // The dome sits inside the square: hu = hv = 4 gives rd 3.5; at the centre the shell
            // runs from top + 3 to top + 5 (inner 2, outer 4) and the cap goes at top + 6. Corners
            // past rd keep only the roof slab and trim.
            double rd = Math.min(hu, hv) - 0.5;
            double d = Math.sqrt(du * du + dv * dv);
            if (d <= rd) {
                int outer = (int) Math.round(Math.sqrt(rd * rd - d * d));
                double ri = rd - 1.2;
                int inner = d < ri ? (int) Math.round(Math.sqrt(ri * ri - d * d)) : 0;
                fill(level, x, z, top + 1 + inner, top + 1 + outer, pal.roofFull());
                // Whole offsets give d < 0.8 only at the centre itself.
                if (d < 0.8) {
                    set(level, x, top + 2 + outer, z, Blocks.f_50074_.m_49966_());
                }
            }
            return;
        }
        if (pal.roof() == ROOF_HIP) {
            // The distance to the nearest outer edge plus one, capped at 5: with hu = 3, hv = 5
            // the centre rises to top + 4; the eave ring is at top itself.
            int k = Math.min(Math.min(hu + 1 - Math.abs(du), hv + 1 - Math.abs(dv)), 5);
            int roofY = top + k;
            if (inside) {
                set(level, x, top, z, pal.floor());
                fill(level, x, z, top + 1, roofY - 1, Blocks.f_50016_.m_49966_());
            }
            set(level, x, roofY, z, pal.roofFull());
            return;
        }
        // The ridge runs along the longer half; on a square it runs along u.
        boolean ridgeAlongU = hu >= hv;
        int across = ridgeAlongU ? dv : du;
        int along = ridgeAlongU ? du : dv;
        int halfAcross = ridgeAlongU ? hv : hu;
        int halfAlong = ridgeAlongU ? hu : hv;
        // With halfAcross 3 the ridge is at top + 4, and the eave one block past the wall is at
        // top.
        int roofY = top + halfAcross + 1 - Math.abs(across); // one block lower per block away from the ridge
        if (inside) {
            set(level, x, top, z, pal.floor());
            boolean gable = Math.abs(along) == halfAlong; // the end walls, under the sloping planes
            for (int yy = top + 1; yy < roofY; yy++) {
                set(level, x, yy, z, gable ? pal.wall() : Blocks.f_50016_.m_49966_());
            }
        }
        if (across == 0) {
            set(level, x, roofY, z, pal.roofFull());
            return;
        }
        // Stairs face toward the ridge, so each plane rises inward.
        Direction up = ridgeAlongU ? plan.dir(0, across > 0 ? -1 : 1) : plan.dir(across > 0 ? -1 : 1, 0);
        set(level, x, roofY, z, pal.roofStairs().m_49966_().m_61124_(StairBlock.f_56841_, up));
    }

    /** The insides of a house column: containers and work blocks in two corners, a bed in a third where someone lives, and a rug in the middle. */
    private static void furnish(WorldGenLevel level, RandomSource random, StoryPlan plan, StoryPlan.Piece piece,
            Palette pal, int x, int z, int du, int dv, int hu, int hv) {
        // The corners used below lie on walls or overlap when a half size is below 2.
        if (hu < 2 || hv < 2) {
            return; // too small to furnish
        }
        boolean home = (piece.data() & PUBLIC) == 0;
        boolean bedV = hv >= 3; // head and foot along v when there is room, along u otherwise
        boolean bed = home && roomForBed(hu, hv);
        int floors = Math.max(1, piece.h());
        for (int f = 0; f < floors; f++) {
            int fy = piece.y() + f * STOREY + 1;
            if (du == hu - 1 && dv == -(hv - 1)) {
                // A chest on the ground floor of most places with loot, barrels elsewhere.
                if (f == 0 && pal.loot() != null && plan.hash(piece.u(), piece.v(), 610) < 0.6) {
                    chest(level, random, x, fy, z, pal.loot());
                } else {
                    set(level, x, fy, z, Blocks.f_50618_.m_49966_());
                }
            } else if (du == hu - 1 && dv == hv - 1) {
                // One work block on the ground floor; upstairs another in homes, a barrel elsewhere.
                set(level, x, fy, z, f == 0 ? Blocks.f_50091_.m_49966_()
                        : home ? Blocks.f_50078_.m_49966_() : Blocks.f_50618_.m_49966_());
            } else if (bed && du == -(hu - 1) && dv == -(hv - 1)) {
                set(level, x, fy, z, bedState(plan, piece, bedV ? plan.dir(0, -1) : plan.dir(-1, 0), BedPart.HEAD));
            } else if (bed && (bedV ? du == -(hu - 1) && dv == -(hv - 2) : du == -(hu - 2) && dv == -(hv - 1))) {
                // The foot, one block from the head.
                set(level, x, fy, z, bedState(plan, piece, bedV ? plan.dir(0, -1) : plan.dir(-1, 0), BedPart.FOOT));
            } else if (du == 0 && dv == 0 && home) {
                set(level, x, fy, z, RUGS[(int) (plan.hash(piece.u(), piece.v(), 642) * RUGS.length)].m_49966_());
            }
        }
    }

    /** One half of a bed, its colour picked by the piece's hash. */
    private static BlockState bedState(StoryPlan plan, StoryPlan.Piece piece, Direction facing, BedPart part) {
        // Head and foot use the same salt, so both halves of a bed get one colour.
        Block bed = BEDS[(int) (plan.hash(piece.u(), piece.v(), 643) * BEDS.length)];
        return bed.m_49966_().m_61124_(BedBlock.f_54117_, facing).m_61124_(BedBlock.f_49440_, part);
    }

    /**
     * A round house: a round room with {@link Palette#wall} walls, a door, scattered windows and a {@link Palette#trim} rim,
     * under a hollow dome of {@link Palette#roofFull} with a lantern under the apex. Wide enough ones get a bed and a work block
     * at the back, and containers on both sides.
     */
    static void roundHouse(WorldGenLevel level, RandomSource random, StoryPlan plan, StoryPlan.Piece piece,
            Palette pal, int x, int z, int u, int v) {
        int du = u - piece.u();
        int dv = v - piece.v();
        double r = piece.hu();
        double d = Math.sqrt(du * du + dv * dv);
        // 0.5 of slack brings in every block the round wall touches; the wall ring is the band
        // from r - 0.7 out. For r = 3, (3, 1) at 3.16 is wall and (2, 1) at 2.24 is floor.
        if (d > r + 0.5) {
            return;
        }
        int y = piece.y();
        int h = Math.max(3, piece.h());
        boolean wall = d > r - 0.7;
        // The rounded radius places the door on the ring, at (rr, 0) or its turns.
        int rr = (int) Math.round(r);
        int side = piece.data() & SIDE;
        boolean door = isDoor(side, du, dv, rr, rr);
        Block doorBlock = pal.door() != null ? pal.door() : Blocks.f_50154_;
        Direction out = doorFacing(plan, side);
        fill(level, x, z, y - 3, y - 1, pal.base());
        set(level, x, y, z, pal.floor());
        for (int yy = y + 1; yy <= y + h; yy++) {
            BlockState state = Blocks.f_50016_.m_49966_();
            if (wall) {
                state = pal.wall();
                if (door && yy <= y + 2) {
                    state = doorBlock.m_49966_().m_61124_(DoorBlock.f_52726_, out).m_61124_(DoorBlock.f_52728_, DoorHingeSide.LEFT)
                            .m_61124_(DoorBlock.f_52730_, yy == y + 1 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
                } else if (door && yy == y + 3) {
                    state = pal.trim();
                } else if (yy == y + 2 && plan.hash(piece.u() + du, piece.v() + dv, 630) < 0.35) {
                    state = pal.window();
                } else if (yy == y + h) {
                    state = pal.trim();
                }
            }
            set(level, x, yy, z, state);
        }
        /* The dome, hollow inside, with a lantern hanging under the apex. */
        double rd = r + 0.3;
        // Clamped at zero because the ring reaches out to r + 0.5, past rd.
        int outer = (int) Math.round(Math.sqrt(Math.max(0, rd * rd - d * d)));
        double ri = rd - 1.2;
        int inner = d < ri ? (int) Math.round(Math.sqrt(ri * ri - d * d)) : 0;
        // For r = 3 the centre gets outer 3 and inner 2: shell from y + h + 3 to y + h + 4, empty
        // below it, lantern at y + h + 2 and the finial at y + h + 5.
        fill(level, x, z, y + h + 1 + inner, y + h + 1 + outer, pal.roofFull());
        if (inner > 0) {
            fill(level, x, z, y + h + 1, y + h + inner, Blocks.f_50016_.m_49966_());
        }
        if (du == 0 && dv == 0) {
            set(level, x, y + h + Math.max(0, inner), z, hangingLantern());
            set(level, x, y + h + 2 + outer, z, pal.trim()); // the finial
        }
        /* The furniture, for houses wide enough. */
        if (wall || rr < 3) {
            return;
        }
        int[] fwd = forward(side);
        // fw is the offset toward the door and lat the offset sideways; (-fwd[1], fwd[0]) is the
        // +lat direction.
        int fw = du * fwd[0] + dv * fwd[1];
        int lat = -du * fwd[1] + dv * fwd[0];
        boolean home = (piece.data() & PUBLIC) == 0;
        int fy = y + 1;
        if (home && fw == -(rr - 1) && (lat == 0 || lat == 1)) {
            // The head is at lat 1 and the bed faces +lat, so head and foot line up with each
            // other.
            Direction facing = plan.dir(-fwd[1], fwd[0]); // the bed runs across the room
            Block bed = BEDS[(int) (plan.hash(piece.u(), piece.v(), 643) * BEDS.length)];
            set(level, x, fy, z, bed.m_49966_().m_61124_(BedBlock.f_54117_, facing).m_61124_(BedBlock.f_49440_, lat == 1 ? BedPart.HEAD : BedPart.FOOT));
        } else if (home && fw == -(rr - 1) && lat == -1) {
            set(level, x, fy, z, Blocks.f_50091_.m_49966_());
        } else if (fw == 0 && lat == -(rr - 1)) {
            if (pal.loot() != null && plan.hash(piece.u(), piece.v(), 631) < 0.6) {
                chest(level, random, x, fy, z, pal.loot());
            } else {
                set(level, x, fy, z, Blocks.f_50618_.m_49966_());
            }
        } else if (fw == 0 && lat == rr - 1) {
            set(level, x, fy, z, Blocks.f_50618_.m_49966_());
        }
    }

    /** Adds a 3x3 market stall to the plan, opening toward {@code side}, and registers the spot two steps in front of it as a market place. */
    static void addStall(StoryPlan plan, int u, int v, int y, int style, int side) {
        // A half size of 1 gives the 3x3; the side goes in the data, so only SIDE bits are set.
        plan.addPiece(STALL, u, v, y, 1, 1, 0, style, side, 0);
        int[] f = forward(side);
        // The stall ends one block out from its centre, so two steps lands one block in front of
        // it.
        plan.market(u + 2 * f[0], y + 1, v + 2 * f[1]);
    }

    /** What a stall shows in its middle, picked by its style. */
    private static final BlockState[] WARES = {
            Blocks.f_50618_.m_49966_(), Blocks.f_50335_.m_49966_(),
            Blocks.f_50186_.m_49966_(), Blocks.f_50133_.m_49966_(),
            Blocks.f_50715_.m_49966_(), Blocks.f_50717_.m_49966_(),
            Blocks.f_244299_.m_49966_(), Blocks.f_50256_.m_49966_()
    };

    static void stall(WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece, int x, int z, int u, int v) {
        int du = u - piece.u();
        int dv = v - piece.v();
        if (Math.abs(du) > 1 || Math.abs(dv) > 1) {
            return;
        }
        int y = piece.y();
        if (Math.abs(du) == 1 && Math.abs(dv) == 1) {
            // Posts run from y + 1 to y + 3, up to the awning at y + STOREY.
            fill(level, x, z, y + 1, y + 3, Blocks.f_50132_.m_49966_()); // the posts
        } else if (du == 0 && dv == 0) {
            // The wares in the middle.
            set(level, x, y + 1, z, WARES[Math.floorMod(piece.style(), WARES.length)]);
            fill(level, x, z, y + 2, y + 3, Blocks.f_50016_.m_49966_()); // room under the awning
        } else {
            set(level, x, y + 1, z, topSlab(Blocks.f_50399_)); // the counter
            fill(level, x, z, y + 2, y + 3, Blocks.f_50016_.m_49966_());
        }
        Block wool = AWNING_WOOL[Math.floorMod(piece.style(), AWNING_WOOL.length)];
        set(level, x, y + STOREY, z, ((du + dv & 1) == 0 ? wool : Blocks.f_50041_).m_49966_());
    }

    /** A lamp post with a lantern on top, in the piece's own column only. */
    static void lamp(WorldGenLevel level, StoryPlan.Piece piece, int x, int z, int u, int v) {
        if (u != piece.u() || v != piece.v()) {
            return;
        }
        int y = piece.y();
        // At least 2 blocks of post, the light on the block above it.
        int h = Math.max(2, piece.h());
        BlockState post = switch (piece.style()) {
            case 1 -> Blocks.f_50609_.m_49966_();
            case 2 -> Blocks.f_50605_.m_49966_();
            case 3 -> Blocks.f_50613_.m_49966_();
            default -> Blocks.f_50483_.m_49966_();
        };
        fill(level, x, z, y + 1, y + h, post);
        set(level, x, y + h + 1, z, piece.style() == 2 ? Blocks.f_50386_.m_49966_() : Blocks.f_50681_.m_49966_());
    }

    /** A bubble lamp: a post with a light on top, wrapped in a small ball of glass, over the piece's 3x3. */
    static void bubbleLamp(WorldGenLevel level, StoryPlan.Piece piece, int x, int z, int u, int v) {
        int du = u - piece.u();
        int dv = v - piece.v();
        if (Math.abs(du) > 1 || Math.abs(dv) > 1) {
            return;
        }
        int y = piece.y();
        boolean center = du == 0 && dv == 0;
        boolean corner = Math.abs(du) == 1 && Math.abs(dv) == 1;
        BlockState glass = piece.style() == 1 ? Blocks.f_50206_.m_49966_() : Blocks.f_50203_.m_49966_();
        // The light at y + 4 is boxed by glass: the cap above, the edge columns from y + 3 to y +
        // 5 and the corners at y + 4.
        if (center) {
            fill(level, x, z, y + 1, y + 3, Blocks.f_50605_.m_49966_());
            set(level, x, y + 4, z, piece.style() == 1 ? Blocks.f_50701_.m_49966_() : Blocks.f_50386_.m_49966_());
            set(level, x, y + 5, z, glass);
        } else if (corner) {
            set(level, x, y + 4, z, glass);
        } else {
            fill(level, x, z, y + 3, y + 5, glass);
        }
    }

    /**
     * A planter: a 3x3 bed around a trunk, with a leaf crown reaching past it. The piece's style picks the wood and leaves;
     * style 4 is a palm with a flat crown.
     */
    static void planter(WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece, int x, int z, int u, int v) {
        int du = u - piece.u();
        int dv = v - piece.v();
        int y = piece.y();
        int h = Math.max(3, piece.h());
        Block logBlock = switch (piece.style()) {
            case 2 -> Blocks.f_50001_;
            case 3 -> Blocks.f_271170_;
            case 4 -> Blocks.f_50002_;
            default -> Blocks.f_49999_;
        };
        Block leafBlock = switch (piece.style()) {
            case 1 -> Blocks.f_152471_;
            case 2 -> Blocks.f_50052_;
            case 3 -> Blocks.f_271115_;
            case 4 -> Blocks.f_50053_;
            default -> Blocks.f_50050_;
        };
        // The bed and trunk only cover the 3x3, but the crown reaches 2.7 out (3.2 for the palm),
        // so columns past it still get leaves.
        if (Math.abs(du) <= 1 && Math.abs(dv) <= 1) {
            if (du == 0 && dv == 0) {
                set(level, x, y + 1, z, Blocks.f_50440_.m_49966_());
                fill(level, x, z, y + 2, y + 1 + h, log(logBlock, Direction.Axis.Y));
            } else {
                set(level, x, y + 1, z, Blocks.f_50222_.m_49966_());
                // A checkerboard of two plants around the trunk, only where nothing stands yet.
                setIfAir(level, x, y + 2, z, (du + dv & 1) == 0
                        ? Blocks.f_50112_.m_49966_()
                        : Blocks.f_50115_.m_49966_());
            }
        }
        int top = y + 1 + h; // the top of the trunk
        double d = Math.sqrt(du * du + dv * dv);
        BlockState leaf = leaves(leafBlock);
        if (piece.style() == 4) {
            /* A palm: a wide layer at the top of the trunk, a small one above it. */
            for (int yy = top; yy <= top + 1; yy++) {
                double radius = yy == top ? 3.2 : 1.6;
                // The trunk ends at top, so its column is left out of that layer.
                if (d > radius || (du == 0 && dv == 0 && yy == top)) {
                    continue;
                }
                setIfAir(level, x, yy, z, leaf);
            }
            return;
        }
        for (int yy = top - 1; yy <= top + 2; yy++) {
            // From the bottom up the layers are 2.2, 2.7, 2.7 and 1.2 wide.
            double radius = yy == top + 2 ? 1.2 : yy == top - 1 ? 2.2 : 2.7;
            // The height is part of the hash, so every layer is shaved differently.
            if (d > radius || (d > radius - 0.8 && plan.hash(x + yy * 31, z, 644) < 0.4)) {
                continue; // shave the rim, so rows of trees do not stand in step
            }
            setIfAir(level, x, yy, z, leaf);
        }
    }

    /**
     * Grow a tree in a column: {@code log} up a trunk from {@code base}, then either an umbrella crown of three layers around {@code top},
     * or an ellipsoid leaf blob about it, the rim shaved to keep trees from standing in step. The trunk is centred on {@code tx, tz}
     * and widens toward the ground when {@code flare > 0}. The leaves only take over air.
     *
     * @param trunk the trunk's radius; below 1 the trunk is a single column.
     * @param flare how much wider the trunk gets toward the ground.
     * @param crown the crown's radius.
     * @param crownHeight the blob's half height.
     * @param umbrella whether to grow the umbrella crown instead of the blob.
     */
    static void tree(WorldGenLevel level, StoryPlan plan, int x, int z, int tx, int tz, int base,
            BlockState log, BlockState leaf, int height, double trunk, double flare,
            double crown, double crownHeight, boolean umbrella) {
        double dx = x - tx;
        double dz = z - tz;
        double d = Math.sqrt(dx * dx + dz * dz);
        int top = base + height;
        // A trunk below 1 is just the column (tx, tz); otherwise a disc of trunk + flare at its
        // widest.
        if (trunk < 1.0 ? x == tx && z == tz : d <= trunk + flare) {
            // Starts two below base so the trunk reaches into the ground; the crown starts at top.
            for (int y = base - 2; y <= top - 1; y++) {
                // The flare falls off by a factor e every 3 blocks up: trunk 1, flare 2 gives
                // radius 3 at base and about 1.74 at base + 3.
                double radius = trunk < 1.0 ? 0 : trunk + flare * Math.exp(-(y - base) / 3.0);
                if (d <= radius + 0.01) {
                    set(level, x, y, z, log);
                }
            }
        }
        if (umbrella) {
            for (int y = top - 1; y <= top + 1; y++) {
                double radius = y < top ? crown * 0.7 : y == top ? crown : crown * 0.55; // umbrella: a wide disc, narrower above and below
                if (d <= radius) {
                    leaf(level, plan, x, y, z, leaf, d, radius);
                }
            }
        } else {

            int from = (int) Math.floor(top - crownHeight);
            // The blob reaches crownHeight below top but only 0.8 of it above; crownHeight is read
            // only here.
            int to = (int) Math.ceil(top + crownHeight * 0.8);
            for (int y = from; y <= to; y++) {
                double k = (y - top) / crownHeight;
                if (k * k >= 1.0) {
                    continue;
                }
                double radius = crown * Math.sqrt(1 - k * k);
                if (d <= radius) {
                    leaf(level, plan, x, y, z, leaf, d, radius);
                }
            }
        }
    }

    private static void leaf(WorldGenLevel level, StoryPlan plan, int x, int y, int z, BlockState leaf, double d, double radius) {
        // 35% of the outermost block of each layer is left out, decided per position and height.
        if (d > radius - 1 && plan.hash(x + y * 31, z, 620) < 0.35) {
            return; // shave the rim, so rows of trees do not stand in step
        }
        setIfAir(level, x, y, z, leaf);
    }

    /** A palm: a single-column trunk with an umbrella crown. */
    static void palm(WorldGenLevel level, StoryPlan plan, int x, int z, int tx, int tz, int base, int height) {
        tree(level, plan, x, z, tx, tz, base, log(Blocks.f_50002_, Direction.Axis.Y), leaves(Blocks.f_50053_), height, 0, 0, 3.6, 0, true);
    }

    /**
     * Visits one scattered point per {@code cell}-sized grid square around {@code u, v}, kept where the square's {@link StoryPlan#hash} is below
     * {@code chance} and the point lies within {@code reach}.
     */
    static void cells(StoryPlan plan, int u, int v, int cell, int reach, int salt, double chance, CellVisitor visitor) {
        // floorDiv keeps negative coordinates in the right square: with cell 8, u = -3 is in
        // square -1, which covers -8 to -1.
        for (int gu = Math.floorDiv(u - reach, cell); gu <= Math.floorDiv(u + reach, cell); gu++) {
            for (int gv = Math.floorDiv(v - reach, cell); gv <= Math.floorDiv(v + reach, cell); gv++) {
                if (plan.hash(gu, gv, salt) >= chance) {
                    continue;
                }
                // The point lies anywhere in its square and depends only on the square, so every
                // column around it finds the same point.
                int tu = gu * cell + (int) (plan.hash(gu, gv, salt + 1) * cell);
                int tv = gv * cell + (int) (plan.hash(gu, gv, salt + 2) * cell);
                // Reach is a square, not a circle.
                if (Math.abs(tu - u) > reach || Math.abs(tv - v) > reach) {
                    continue;
                }
                visitor.visit(tu, tv, plan.hash(gu, gv, salt + 3));
            }
        }
    }

    /** The slice of a spherical shell this column holds, writing into empty space only, so a neighbouring build stays whole. */
    static void bubble(WorldGenLevel level, int x, int z, double bx, double by, double bz, double r, BlockState glass) {
        double dx = x - bx;
        double dz = z - bz;
        double h2 = dx * dx + dz * dz;
        if (h2 > r * r) {
            return;
        }
        double outer = Math.sqrt(r * r - h2);
        double ri = r - 1.0;
        double inner = h2 < ri * ri ? Math.sqrt(ri * ri - h2) : -1;
        // The shell is one block thick; the hollow inside is skipped, and glass only fills air.
        int y0 = (int) Math.round(by - outer);
        int y1 = (int) Math.round(by + outer);
        for (int y = y0; y <= y1; y++) {
            if (inner > 0 && Math.abs(y - by) < inner) {
                continue;
            }
            setIfAir(level, x, y, z, glass);
        }
    }

    /** A wall sign at {@code (x, y, z)} facing {@code facing}, carrying {@code lines} (four at most). */
    static void wallSign(WorldGenLevel level, int x, int y, int z, Direction facing, Component... lines) {
        if (!allowed(y)) {
            return;
        }
        BlockPos pos = new BlockPos(x, y, z);
        // Only the band is checked, not the build limits that set() applies.
        level.m_7731_(pos, Blocks.f_50158_.m_49966_().m_61124_(WallSignBlock.f_58064_, facing), 2);
        writeSign(level, pos, lines);
    }

    /** A standing sign at {@code (x, y, z)} turned to {@code facing}, carrying {@code lines} (four at most). */
    static void standingSign(WorldGenLevel level, int x, int y, int z, Direction facing, Component... lines) {
        if (!allowed(y)) {
            return;
        }
        BlockPos pos = new BlockPos(x, y, z);
        level.m_7731_(pos, Blocks.f_50095_.m_49966_().m_61124_(StandingSignBlock.f_56987_, RotationSegment.m_245225_(facing)), 2);
        writeSign(level, pos, lines);
    }

    private static void writeSign(WorldGenLevel level, BlockPos pos, Component... lines) {
        // Without a sign block entity the sign stays blank.
        if (!(level.m_7702_(pos) instanceof SignBlockEntity sign)) {
            return;
        }
        SignText text = new SignText();
        // Lines past the fourth are dropped.
        for (int i = 0; i < Math.min(4, lines.length); i++) {
            text = text.m_276913_(i, lines[i]);
        }
        text = text.m_276901_(DyeColor.BLACK);
        CompoundTag tag = sign.m_187482_();
        SignText.f_276558_.encodeStart(NbtOps.f_128958_, text).result().ifPresent(encoded -> {
            tag.m_128365_("front_text", encoded);
            tag.m_128365_("back_text", encoded.m_6426_());
        });
        tag.m_128379_("is_waxed", true); // waxed, so players cannot edit it
        sign.m_142466_(tag);
    }

    /** A translated sign line. */
    static Component sign(String key) {
        return Component.m_237115_("roadtolaughtale.sign." + key);
    }

    /** A literal sign line. */
    static Component name(String text) {
        return Component.m_237113_(text);
    }

    /** A 5-row pixel glyph for a character, '#' lit; characters without one are a blank two columns wide. */
    private static String[] glyph(char c) {
        return switch (Character.toUpperCase(c)) {
            case 'A' -> new String[] { ".#.", "#.#", "###", "#.#", "#.#" };
            case 'B' -> new String[] { "##.", "#.#", "##.", "#.#", "##." };
            case 'C' -> new String[] { "###", "#..", "#..", "#..", "###" };
            case 'D' -> new String[] { "##.", "#.#", "#.#", "#.#", "##." };
            case 'E' -> new String[] { "###", "#..", "##.", "#..", "###" };
            case 'F' -> new String[] { "###", "#..", "##.", "#..", "#.." };
            case 'G' -> new String[] { "###", "#..", "#.#", "#.#", "###" };
            case 'H' -> new String[] { "#.#", "#.#", "###", "#.#", "#.#" };
            case 'I' -> new String[] { "###", ".#.", ".#.", ".#.", "###" };
            case 'J' -> new String[] { "..#", "..#", "..#", "#.#", "###" };
            case 'K' -> new String[] { "#.#", "#.#", "##.", "#.#", "#.#" };
            case 'L' -> new String[] { "#..", "#..", "#..", "#..", "###" };
            case 'M' -> new String[] { "#...#", "##.##", "#.#.#", "#...#", "#...#" };
            case 'N' -> new String[] { "#..#", "##.#", "#.##", "#..#", "#..#" };
            case 'O' -> new String[] { "###", "#.#", "#.#", "#.#", "###" };
            case 'P' -> new String[] { "##.", "#.#", "##.", "#..", "#.." };
            case 'R' -> new String[] { "##.", "#.#", "##.", "#.#", "#.#" };
            case 'S' -> new String[] { "###", "#..", "###", "..#", "###" };
            case 'T' -> new String[] { "###", ".#.", ".#.", ".#.", ".#." };
            case 'U' -> new String[] { "#.#", "#.#", "#.#", "#.#", "###" };
            case 'V' -> new String[] { "#.#", "#.#", "#.#", "#.#", ".#." };
            case 'W' -> new String[] { "#...#", "#...#", "#.#.#", "##.##", "#...#" };
            case 'Y' -> new String[] { "#.#", "#.#", ".#.", ".#.", ".#." };
            case '-' -> new String[] { "...", "...", "###", "...", "..." };
            case '0' -> new String[] { "###", "#.#", "#.#", "#.#", "###" };
            case '1' -> new String[] { ".#.", "##.", ".#.", ".#.", "###" };
            case '2' -> new String[] { "###", "..#", "###", "#..", "###" };
            case '3' -> new String[] { "###", "..#", ".##", "..#", "###" };
            case '4' -> new String[] { "#.#", "#.#", "###", "..#", "..#" };
            case '5' -> new String[] { "###", "#..", "###", "..#", "###" };
            case '6' -> new String[] { "###", "#..", "###", "#.#", "###" };
            case '7' -> new String[] { "###", "..#", ".#.", ".#.", ".#." };
            case '8' -> new String[] { "###", "#.#", "###", "#.#", "###" };
            case '9' -> new String[] { "###", "#.#", "###", "..#", "###" };
            default -> new String[] { "..", "..", "..", "..", ".." }; // space, as well as every letter missing here
        };
    }

    /** A sign line's width, in pixels, glyphs and one between them. */
    static int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // Letters are 3 wide, N 4, M and W 5, and a blank 2, with a 1-pixel gap between two:
            // "AM" is 3 + 1 + 5 = 9. An empty line is 0 wide.
            width += glyph(text.charAt(i))[0].length() + (i > 0 ? 1 : 0);
        }
        return width;
    }

    /** Whether the pixel at ({@code col},{@code row}) of a sign line's text lights up. */
    static boolean textPixel(String text, int col, int row) {
        if (row < 0 || row > 4 || col < 0) {
            return false;
        }
        int x = 0;
        for (int i = 0; i < text.length(); i++) {
            String[] g = glyph(text.charAt(i));
            int w = g[0].length();
            // For "AB", columns 0-2 are A, column 3 the gap and 4-6 B.
            if (col < x + w) {
                return g[row].charAt(col - x) == '#';
            }
            x += w + 1;
            if (col < x) {
                return false; // in the space between two letters of the line
            }
        }
        return false;
    }

    /* --- blocks --- */

    static BlockState leaves(Block block) {
        return block.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
    }

    static BlockState log(Block block, Direction.Axis axis) {
        return block.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, axis);
    }

    static BlockState hangingLantern() {
        return Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true);
    }

    static BlockState stairs(Block block, Direction facing) {
        return block.m_49966_().m_61124_(StairBlock.f_56841_, facing);
    }

    static BlockState topSlab(Block block) {
        return block.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP);
    }

    /** A straight rail running along u or v. */
    static BlockState rail(StoryPlan plan, boolean alongU) {
        return Blocks.f_50156_.m_49966_().m_61124_(RailBlock.f_55392_,
                plan.axis(alongU) == Direction.Axis.X ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH);
    }

    /** A pane connected on both sides along u or v; a block without connections is returned as it is. */
    static BlockState pane(StoryPlan plan, BlockState pane, boolean alongU) {
        // Blocks without the east connection property are not panes and come back unchanged.
        if (!pane.m_61138_(CrossCollisionBlock.f_52310_)) {
            return pane;
        }
        return plan.axis(alongU) == Direction.Axis.X
                ? pane.m_61124_(CrossCollisionBlock.f_52310_, true).m_61124_(CrossCollisionBlock.f_52312_, true)
                : pane.m_61124_(CrossCollisionBlock.f_52309_, true).m_61124_(CrossCollisionBlock.f_52311_, true);
    }

    /** A pane or bar connected toward its neighbours along u or v, so a row of them joins into one railing. */
    static BlockState connect(StoryPlan plan, BlockState state, boolean alongU, boolean toNeg, boolean toPos) {
        if (!state.m_61138_(CrossCollisionBlock.f_52310_)) {
            return state;
        }
        Direction pos = alongU ? plan.dir(1, 0) : plan.dir(0, 1);
        return state.m_61124_(side(pos), toPos).m_61124_(side(pos.m_122424_()), toNeg);
    }

    private static BooleanProperty side(Direction direction) {
        return switch (direction) {
            case NORTH -> CrossCollisionBlock.f_52309_;
            case SOUTH -> CrossCollisionBlock.f_52311_;
            case EAST -> CrossCollisionBlock.f_52310_;
            default -> CrossCollisionBlock.f_52312_;
        };
    }

    /* --- setters --- */

    /** Write a block if the height is inside the current band and the world's build limits. */
    static void set(WorldGenLevel level, int x, int y, int z, BlockState state) {
        // Strictly inside: the level's lowest height and its top limit are never written.
        if (!allowed(y) || y <= level.m_141937_() || y >= level.m_151558_()) {
            return;
        }
        level.m_7731_(new BlockPos(x, y, z), state, 2);
    }

    /** A block, but only into air.*/
    static void setIfAir(WorldGenLevel level, int x, int y, int z, BlockState state) {
        if (!allowed(y) || y <= level.m_141937_() || y >= level.m_151558_()) {
            return;
        }
        BlockPos pos = new BlockPos(x, y, z);
        if (level.m_8055_(pos).m_60795_()) {
            level.m_7731_(pos, state, 2);
        }
    }

    /** A column of blocks from {@code from} to {@code to}, clipped to the band and the build limits. */
    static void fill(WorldGenLevel level, int x, int z, int from, int to, BlockState state) {
        int[] band = BAND.get();
        // Clipped once up front to the same limits as set(); a range with from above to writes
        // nothing.
        int low = Math.max(from, Math.max(level.m_141937_() + 1, band == null ? Integer.MIN_VALUE : band[0]));
        int high = Math.min(to, Math.min(level.m_151558_() - 1, band == null ? Integer.MAX_VALUE : band[1]));
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = low; y <= high; y++) {
            cursor.m_122178_(x, y, z);
            level.m_7731_(cursor, state, 2);
        }
    }

    /** A chest carrying the loot listed by {@code loot}. */
    static void chest(WorldGenLevel level, RandomSource random, int x, int y, int z, ResourceLocation loot) {
        // Only the band is checked, not the build limits.
        if (!allowed(y)) {
            return;
        }
        BlockPos pos = new BlockPos(x, y, z);
        level.m_7731_(pos, Blocks.f_50087_.m_49966_(), 2);
        RandomizableContainerBlockEntity.m_222766_(level, random, pos, loot);
    }

    /** A barrel, with loot inside if {@code loot} is given. */
    static void barrel(WorldGenLevel level, RandomSource random, int x, int y, int z, @Nullable ResourceLocation loot) {
        if (!allowed(y)) {
            return;
        }
        BlockPos pos = new BlockPos(x, y, z);
        level.m_7731_(pos,Blocks.f_50618_.m_49966_(),2);
        if (loot != null) {
            RandomizableContainerBlockEntity.m_222766_(level, random, pos, loot);
        }
    }

    /** A standard column: air above {@code top}, {@code surface} on it and {@code under} below it. */
    static void standardColumn(WorldGenLevel level, int x, int z, int top, BlockState surface, BlockState under) {
        FeatureTerrain.clearAbove(level, x, z, top, 40);
        set(level, x, top, z, surface); // top
        FeatureTerrain.fillBelow(level, x, z, top, under); // crust
    }

    /** Smallest difference between two angles, in radians. */
    static double angleDiff(double a, double b) {
        // The result lies in [0, pi]: 0.1 and 2 pi - 0.1 give 2 pi - 0.2, folded to 0.2.
        double d = Math.abs(a - b) % (Math.PI * 2);
        return d > Math.PI ? Math.PI * 2 - d : d;
    }

    /** A smooth bump around {@code center}, falling to zero at {@code width} radians from it. */
    static double bump(double angle, double center, double width) {
        double d = angleDiff(angle, center);
        // Zero at width and beyond, so two bumps further apart than their widths never overlap.
        return d >= width ? 0 : FeatureTerrain.smooth(1 - d / width);
    }

    /** Distance between two points of the plan. */
    static double dist(int au, int av, int bu, int bv) {
        double du = au - bu;
        double dv = av - bv;
        return Math.sqrt(du * du + dv * dv);
    }
}
