package xyz.sysaro.roadtolaughtale.world.features;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;

import xyz.sysaro.roadtolaughtale.blocks.RoadPoneglyphBlock;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.init.RTLLootTables;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;

/**
 * Per-{@link RoadPoneglyph} generation of a story island: the terrain profile
 * ({@link #rawGround} / {@link #design}), the surface column ({@link #terrain}),
 * its landscaping ({@link #decorate}) and the pieces drawn over it ({@link #drawPiece}).
 */
public abstract class IslandTheme {

    /**
     * One shared instance per road, reused for every island of that road, so anything specific to
     * one island reaches a theme through the IslandPlan argument.
     */
    private static final IslandTheme ZOU = new ZouTheme();
    private static final IslandTheme WHOLE_CAKE = new WholeCakeTheme();
    private static final IslandTheme WANO = new WanoTheme();
    private static final IslandTheme ELBAPH = new ElbaphTheme();

    /**
     * A switch expression over the enum with no default: a new RoadPoneglyph constant without a
     * case here fails to compile.
     */
    public static IslandTheme of(RoadPoneglyph road) {
        return switch (road) {
            case ZOU -> ZOU;
            case WHOLE_CAKE -> WHOLE_CAKE;
            case WANO -> WANO;
            case ELBAPH -> ELBAPH;
        };
    }

    //  piece kinds each theme draws
    public static final int HOUSE = 1;

    /** Sentinel {@link #terrain} result: the column is fully placed - skip decorate/pieces. */
    public static final int NONE = Integer.MIN_VALUE;

    /** Island raw ground height at a column (NaN where there is no land). */
    public abstract double rawGround(IslandPlan plan, int x, int z);

    /** Lays out the theme's pieces on the plan. */
    protected abstract void design(IslandPlan plan);

    /**
     * Builds this column's surface and returns the surface Y, or {@link #NONE}
     * when the theme placed it fully by itself.
     */
    protected abstract int terrain(WorldGenLevel level, RandomSource random, IslandPlan plan, int x, int z);

    /** Theme landscaping of the finished column above sea level. */
    protected abstract void decorate(WorldGenLevel level, IslandPlan plan, int x, int z, int top);

    /**
     * Draws one piece over this column (only called near the piece).
     * Base behaviour draws the shared {@link #house}; themes may override to add their own templates.
     */
    protected void drawPiece(WorldGenLevel level, RandomSource random, IslandPlan plan, IslandPlan.Piece piece,
                             int x, int z, int top) {
        // Pieces of any other kind are ignored unless a theme overrides this method.
        if (piece.kind() == HOUSE) house(level, random, plan, piece, x, z);
    }

    /** Shrine floor tile: a hashed mix of three stones. */
    protected BlockState shrineTile(IslandPlan plan, int x, int z) {
        // Salt 600 separates this hash from the others in this file (610, 620). With a hash in
        // [0,1), below 0.6 gives the first stone, 0.6 to 0.8 the second, and anything higher the
        // third.
        double h = plan.hash(x, z, 600);
        return h < 0.6 ? Blocks.f_50222_.m_49966_() : h < 0.8 ? Blocks.f_50223_.m_49966_() : Blocks.f_50224_.m_49966_();
    }

    //  shared structures - themes vary them through styles

    /** Half-width of the shrine platform. */
    public static final int SHRINE_HALF = 7;

    /**
     * Whether the island may be flattened under something (a house pad, a shrine):
     * dry land well above sea level, on the inner part of the island.
     */
    public boolean buildable(IslandPlan plan, int x, int z) {
        double raw = plan.rawGround(x, z);
        // For radius 40, only columns closer than 32 to the centre qualify, and their raw ground
        // must be at least sea + 2.
        return !Double.isNaN(raw) && raw >= plan.sea + 2 && plan.distanceToCenter(x, z) < plan.radius * 0.8;
    }

    /** Generates one column: terrain, landscaping, pieces, pirate camp and shrine. */
    public final void column(WorldGenLevel level, RandomSource random, IslandPlan plan, int x, int z) {
        // The theme's own column comes first; everything after this writes over it.
        int top = terrain(level, random, plan, x, z);
        if (top == NONE) return;
        // Columns below sea level get no landscaping, but pieces, the camp and the shrine still
        // run.
        if (top >= plan.sea) decorate(level, plan, x, z, top);
        for (IslandPlan.Piece piece : plan.pieces) {
            if (piece.near(x, z)) drawPiece(level, random, plan, piece, x, z, top);
        }
        // The camp and the shrine run last, so they overwrite terrain and pieces wherever they
        // overlap them.
        IslandPirates.campColumn(level, random, plan, x, z);
        shrineColumn(level, random, plan, x, z);
    }

    /** The shrine: a clipped-corner stone platform with corner lanterns, a chest and the road poneglyph. */
    private void shrineColumn(WorldGenLevel level, RandomSource random, IslandPlan plan, int x, int z) {
        int half = SHRINE_HALF;
        int dx = x - plan.shrineX, dz = z - plan.shrineZ;
        // This is a 15x15 square with the corners cut where |dx|+|dz| > 7+3+1 = 11. For example,
        // (7,4) is inside and (7,5) is outside.
        if (Math.abs(dx) > half || Math.abs(dz) > half
                || Math.abs(dx) + Math.abs(dz) > half + half / 2 + 1) return;
        int floor = plan.shrineY;
        set(level, x, floor, z, shrineTile(plan, x, z));
        // Three blocks of foundation go under the floor, and 12 blocks above it are cleared of
        // terrain and foliage.
        fill(level, x, z, floor - 3, floor - 1, Blocks.f_50222_.m_49966_());
        fill(level, x, z, floor + 1, floor + 12, Blocks.f_50016_.m_49966_());
        // The pillars stand at (+-5, +-5). Since 5+5 = 10 <= 11, they fall inside the clipped
        // outline.
        if (Math.abs(dx) == half - 2 && Math.abs(dz) == half - 2) { //  corner pillars with a lantern on top
            fill(level, x, z, floor + 1, floor + 3, Blocks.f_50222_.m_49966_());
            set(level, x, floor + 4, z, Blocks.f_50225_.m_49966_());
            set(level, x, floor + 5, z, Blocks.f_50681_.m_49966_());
            // Returning here keeps the monolith from overwriting the pillar columns.
            return;
        }
        Direction front = shrineFront(plan);
        // Offsets are rotated into the front's frame: along runs on the front's axis and lateral
        // across it.
        int lateral = front.m_122434_() == Direction.Axis.X ? dz : dx;
        int along = front.m_122434_() == Direction.Axis.X ? dx : dz;
        // At along 0 and lateral +-6 the chests sit one on each side, on the line through the
        // shrine centre across the front.
        if (along == 0 && Math.abs(lateral) == half - 1) {
            chest(level, random, x, floor + 1, z, RTLLootTables.SHRINE);
            return;
        }
        BlockState stele = RTLBlocks.ROAD_PONEGLYPH.get().m_49966_()
                .m_61124_(RoadPoneglyphBlock.VARIANT, plan.road.ordinal());
        // Every other shrine column hands its share of the stele over to Monolith.
        Monolith.column(level, x, z, new BlockPos(plan.shrineX, floor + 1, plan.shrineZ),
                Monolith.Spec.road(stele, front));
    }

    /** The shrine faces the captain's spot (south when they coincide). */
    public static Direction shrineFront(IslandPlan plan) {
        int dx = plan.captainX - plan.shrineX;
        int dz = plan.captainZ - plan.shrineZ;
        // Without this case, 0 >= 0 with dx not positive would return WEST.
        if (dx == 0 && dz == 0) return Direction.SOUTH;
        // Ties go to the X axis: an offset of (3, -3) gives EAST.
        return Math.abs(dx) >= Math.abs(dz)
                ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
    }

    /** Indices into {@link #STYLES}. */
    protected static final int STYLE_MOKOMO = 0;
    protected static final int STYLE_WANO = 1;
    protected static final int STYLE_ELBAPH = 2;

    /** One house's materials, door shape and optional chest loot. */
    protected record HouseStyle(BlockState floor, BlockState wall, BlockState post,
                                Block roofStairs, BlockState ridge, BlockState foundation,
                                @Nullable Block door, int doorHalfWidth, int doorHeight,
                                @Nullable ResourceLocation loot) {}

    /**
     * The order must match the STYLE_* indices, because a piece's style() indexes this array
     * directly. For STYLE_ELBAPH, half-width 1 and height 5 make the doorway 3 wide and 5 tall.
     */
    protected static final HouseStyle[] STYLES = {
            // STYLE_MOKOMO
            new HouseStyle(Blocks.f_50741_.m_49966_(), Blocks.f_50743_.m_49966_(), log(Blocks.f_50007_),
                    Blocks.f_50269_, Blocks.f_50741_.m_49966_(), Blocks.f_50079_.m_49966_(),
                    Blocks.f_50486_, 0, 2, BuiltInLootTables.f_78758_),
            // STYLE_WANO
            new HouseStyle(Blocks.f_50741_.m_49966_(), Blocks.f_50287_.m_49966_(), log(Blocks.f_50004_),
                    Blocks.f_50640_, Blocks.f_50452_.m_49966_(), Blocks.f_50222_.m_49966_(),
                    Blocks.f_50488_, 0, 2, BuiltInLootTables.f_78756_),
            // STYLE_ELBAPH: no door block, a wider and taller open doorway
            new HouseStyle(Blocks.f_50741_.m_49966_(), log(Blocks.f_50000_), log(Blocks.f_50005_),
                    Blocks.f_50373_, Blocks.f_50745_.m_49966_(), Blocks.f_152551_.m_49966_(),
                    null, 1, 5, BuiltInLootTables.f_78757_),
    };

    /** Tree crown shapes. */
    protected static final int ROUND = 0;
    protected static final int CONE = 1;
    protected static final int UMBRELLA = 2;

    /** Try to add one house; false when the spot is taken or not buildable. */
    protected static boolean tryHouse(IslandTheme theme, IslandPlan plan, int x, int z, int w, int l, int h,
                                      boolean alongX, int style) {
        // This is the half-diagonal of the footprint. For example, w 7 and l 5 give sqrt(74)/2 ~
        // 4.30, which reserves a radius of 5.30.
        double half = Math.sqrt(w * w + l * l) / 2.0;
        if (!plan.free(x, z, half + 1)) return false;
        // The probes are the centre plus one block beyond each corner. alongX swaps the offsets so
        // they follow the rotated footprint the same way house() reads it.
        int hw = w / 2 + 1, hl = l / 2 + 1;
        int[][] probes = {{0, 0}, {hw, hl}, {-hw, hl}, {hw, -hl}, {-hw, -hl}};
        for (int[] p : probes) {
            if (!theme.buildable(plan, x + (alongX ? p[1] : p[0]), z + (alongX ? p[0] : p[1]))) return false;
        }
        IslandPlan.Pad pad = plan.addPad(x, z, half + 1, 4);
        // The last argument is ceil(half) + 2. For the 7x5 example that is 7, which reaches past
        // the one-block roof overhang.
        plan.addPiece(new IslandPlan.Piece(HOUSE, x, z, pad.y(), w, l, h, alongX, style, (int) Math.ceil(half) + 2));
        return true;
    }

    /** Builds one house from its piece template: walls, doorway, windows and a gable roof. */
    protected static void house(WorldGenLevel level, RandomSource random, IslandPlan plan,
                                IslandPlan.Piece piece, int x, int z) {
        HouseStyle style = STYLES[piece.style()];
        int hw = piece.w() / 2, hl = piece.l() / 2, h = piece.h();
        int along = piece.alongX() ? x - piece.x() : z - piece.z(); //  local frame of the column
        int across = piece.alongX() ? z - piece.z() : x - piece.x();
        int aa = Math.abs(across), al = Math.abs(along);
        // The footprint extends one block past the walls on every side, and that outer ring
        // carries only the roof eaves.
        if (aa > hw + 1 || al > hl + 1) return;
        int y = piece.y();
        Direction plusAcross = piece.alongX() ? Direction.SOUTH : Direction.EAST;
        // Take h 4 and hw 3: the peak is y+7 on the spine, y+4 above the long walls and y+3 on the
        // overhang.
        int peakY = y + h + (hw - aa); //  peaked roof rises across
        // Only columns inside the walls get foundation, floor, walls and furniture.
        if (aa <= hw && al <= hl) {
            fill(level, x, z, y - 3, y - 1, style.foundation());
            set(level, x, y, z, style.floor());
            boolean wallA = aa == hw, wallL = al == hl;
            boolean front = across == hw; //  the facade with the doorway
            // The column fills up to just below its own peak, so the end walls close the gable as
            // a triangle.
            for (int yy = y + 1; yy < peakY; yy++) {
                BlockState state = Blocks.f_50016_.m_49966_(); //  hollow inside
                if (wallA || wallL) {
                    state = wallA && wallL ? style.post() : style.wall();
                    // Only the +across long wall has a doorway, centred at along 0 and spanning
                    // +-doorHalfWidth.
                    boolean doorway = front && al <= style.doorHalfWidth() && yy <= y + style.doorHeight();
                    if (doorway) {
                        // The door half is LOWER at y+1 and UPPER above it, so doorHeight 2 gives
                        // exactly one of each.
                        state = style.door() != null
                                ? style.door().m_49966_().m_61124_(DoorBlock.f_52726_, plusAcross)
                                .m_61124_(DoorBlock.f_52728_, DoorHingeSide.LEFT)
                                .m_61124_(DoorBlock.f_52730_,
                                        yy == y + 1 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER)
                                : Blocks.f_50016_.m_49966_(); //  no door block: open doorway
                    } else if (wallA && !wallL && yy - y >= 2 && yy - y <= Math.max(2, h - 3)
                            && al % 3 == 1 && al < hl - 1) {
                        //  window band along the long walls
                        state = pane(piece.alongX());
                    }
                }
                set(level, x, yy, z, state);
            }
            // This runs for every inside column, but it places blocks only at the four inner
            // corners.
            furnish(level, random, plan, piece, style, x, z, across, along, hw, hl);
        }
        //  gable roof: ridge block on the spine, stairs facing outwards on both slopes
        if (aa == 0) {
            set(level, x, peakY, z, style.ridge());
        } else {
            // Each slope's stairs face toward the spine: the -across side faces plusAcross, and
            // the +across side faces the opposite way.
            Direction facing = across < 0 ? plusAcross : plusAcross.m_122424_();
            set(level, x, peakY, z, style.roofStairs().m_49966_().m_61124_(StairBlock.f_56841_, facing));
        }
    }

    /** Inside corners: a chest or block, lanterns and one more block. */
    private static void furnish(WorldGenLevel level, RandomSource random, IslandPlan plan, IslandPlan.Piece piece,
                                HouseStyle style, int x, int z, int across, int along, int hw, int hl) {
        int y = piece.y() + 1;
        // With hw or hl below 2, the inner corners at +-(hw-1) would collapse onto the centre
        // line.
        if (hw < 2 || hl < 2) return; //  too small to furnish
        if (across == -(hw - 1) && along == -(hl - 1)) {
            // The hash is keyed on the house centre, so one draw decides for the whole house. A
            // style with null loot never gets a chest.
            if (style.loot() != null && plan.hash(piece.x(), piece.z(), 610) < 0.6)
                chest(level, random, x, y, z, style.loot());
            else set(level, x, y, z, Blocks.f_50618_.m_49966_());
        } else if (across == hw - 1 && along == hl - 1) {
            set(level, x, y, z, Blocks.f_50681_.m_49966_()); //  lantern
        } else if (across == -(hw - 1) && along == hl - 1) {
            set(level, x, y, z, Blocks.f_50091_.m_49966_());
        } else if (across == hw - 1 && along == -(hl - 1)) {
            set(level, x, y, z, Blocks.f_50681_.m_49966_()); //  lantern
        }
    }

    /**
     * Which two connection sides are set depends on the direction the long walls run.
     */
    private static BlockState pane(boolean alongX) {
        BlockState pane = Blocks.f_50185_.m_49966_();
        return alongX
                ? pane.m_61124_(CrossCollisionBlock.f_52310_, true).m_61124_(CrossCollisionBlock.f_52312_, true)
                : pane.m_61124_(CrossCollisionBlock.f_52309_, true).m_61124_(CrossCollisionBlock.f_52311_, true);
    }

    //  shared foliage

    /** Callback for {@link #cells}: one seed position and its hash. */
    protected interface CellVisitor { void visit(int x, int z, double hash); }

    protected record Tree(BlockState log, BlockState leaf, int height, double trunk, double flare,
                          double crown, double crownHeight, int shape) {}

    /**
     * Draws this column's share of one tree: a trunk flaring out at the base and a
     * crown of the tree's shape with ragged edges. Leaves only fill air.
     */
    protected static void tree(WorldGenLevel level, IslandPlan plan, int x, int z, int tx, int tz, int base, Tree tree) {
        double dx = x - tx, dz = z - tz, d = Math.sqrt(dx * dx + dz * dz);
        int top = base + tree.height();
        //  log: from base-2 up, widened near the ground by the flare
        if (tree.trunk() < 1 ? x == tx && z == tz : d <= tree.trunk() + tree.flare()) {
            // Cone trees run the log up to the top; every other shape stops one block below it.
            int logTop = tree.shape() == CONE ? top : top - 1;
            for (int logY = base - 2; logY <= logTop; logY++) {
                // The flare decays as exp(-(y-base)/3): three blocks up it is about 0.37 of its
                // base size. Below base the factor passes 1, but the check above still caps the
                // radius at trunk + flare.
                double r = tree.trunk() < 1 ? 0 : tree.trunk() + tree.flare() * Math.exp(-(logY - base) / 3.0);
                if (d <= r + 0.01) set(level, x, logY, z, tree.log());
            }
        }
        switch (tree.shape()) {
            case CONE -> { //  staggered tiers over a bare neck
                // The bare neck is at least 2 blocks; a height of 12 starts the tiers at base + 3.
                int base2 = base + Math.max(2, tree.height() / 4);
                for (int ly = base2; ly <= top + 1; ly++) {
                    // frac runs from 0 at the first tier to 1 at top + 1, so the radius shrinks
                    // from crown + 0.5 to 0.5. The max() avoids a division by zero.
                    double frac = (double) (ly - base2) / Math.max(1, top + 1 - base2);
                    double r = tree.crown() * (1 - frac) + 0.5;
                    if ((ly - base2 & 1) == 1) r -= 0.8; //  narrower every other layer
                    if (d <= r) leaf(level, plan, x, ly, z, tree.leaf(), d, r);
                }
            }
            case UMBRELLA -> { //  flat crown on top
                for (int ly = top - 1; ly <= top + 2; ly++) {
                    // Two layers below the top use 0.75 of the crown. Then top, top+1 and top+2
                    // use 1.0, 0.72 and 0.44 of it.
                    double r = ly < top ? tree.crown() * 0.75 : tree.crown() * (1 - (ly - top) * 0.28);
                    if (d <= r) leaf(level, plan, x, ly, z, tree.leaf(), d, r);
                }
            }
            default -> { //  rounded crown around the top
                double ch = tree.crownHeight();
                // The crown reaches ch below the top and 0.8 ch above it. At k*k >= 1 the radius
                // would be zero or imaginary, so those layers are skipped.
                int lo = (int) Math.floor(top - ch), hi = (int) Math.ceil(top + ch * 0.8);
                for (int ly = lo; ly <= hi; ly++) {
                    double k = (ly - top) / ch;
                    if (k * k >= 1) continue;
                    double r = tree.crown() * Math.sqrt(1 - k * k);
                    if (d <= r) leaf(level, plan, x, ly, z, tree.leaf(), d, r);
                }
            }
        }
    }

    /** Skips some leaves on the outer shell for a ragged crown. */
    private static void leaf(WorldGenLevel level, IslandPlan plan, int x, int y, int z,
                             BlockState leaf, double d, double r) {
        // Only the outer one-block shell is thinned. y is folded into the hash so stacked layers
        // break differently.
        if (d > r - 1.0 && plan.hash(x + y * 31, z, 620) < 0.35) return;
        setIfAir(level, x, y, z, leaf);
    }

    //  shared shapes

    /** Visits one jittered seed per {@code cell}-sized grid cell within {@code reach},
     *  skipping cells whose hash is not below {@code chance}. */
    protected static void cells(IslandPlan plan, int x, int z, int cell, int reach, int salt,
                                double chance, CellVisitor visitor) {
        // floorDiv keeps negative coordinates in the right cell, so -1 with cell 16 lands in cell
        // -1. Each cell uses salts salt to salt+3, so another caller whose salt falls in that
        // range shares these draws.
        for (int gx = Math.floorDiv(x - reach, cell); gx <= Math.floorDiv(x + reach, cell); gx++) {
        for (int gz = Math.floorDiv(z - reach, cell); gz <= Math.floorDiv(z + reach, cell); gz++) {
            if (plan.hash(gx, gz, salt) >= chance) continue;
            // With a hash in [0,1), the seed lands in gx*cell to gx*cell + cell - 1.
            int tx = gx * cell + (int) (plan.hash(gx, gz, salt + 1) * cell);
            int tz = gz * cell + (int) (plan.hash(gx, gz, salt + 2) * cell);
            // The reach test is a square, not a circle. Every column within reach visits the same
            // seed, so a visitor must draw only this column's share.
            if (Math.abs(tx - x) > reach || Math.abs(tz - z) > reach) continue;
            visitor.visit(tx, tz, plan.hash(gx, gz, salt + 3));
        }
        }
    }

    /** A smooth tube: each sample is {x, y, z, radius} and every column fills the
     *  chord its spheres cut. */
    protected static void tube(WorldGenLevel level, int x, int z, double[][] samples, BlockState state) {
        for (double[] s : samples) {
            double dx = x - s[0], dz = z - s[2];
            double d2 = dx * dx + dz * dz, r2 = s[3] * s[3];
            // Overlapping spheres simply rewrite the same blocks.
            if (d2 > r2) continue;
            double dy = Math.sqrt(r2 - d2);
            fill(level, x, z, (int) Math.round(s[1] - dy), (int) Math.round(s[1] + dy), state);
        }
    }

    /** Points along a cubic bezier, radius interpolated from rStart to rEnd. */
    protected static double[][] bezier(double[] a, double[] b, double[] c, double[] dRaw,
                                       double rStart, double rEnd, int steps) {
        // steps must be at least 1, because steps 0 makes t = 0/0 = NaN.
        double[][] out = new double[steps + 1][];
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps, u = 1 - t;
            // The four cubic weights always sum to 1, so t 0 gives a and t 1 gives dRaw exactly.
            double wa = u * u * u, wb = 3 * u * u * t, wc = 3 * u * t * t, wd = t * t * t;
            out[i] = new double[]{
                    wa * a[0] + wb * b[0] + wc * c[0] + wd * dRaw[0],
                    wa * a[1] + wb * b[1] + wc * c[1] + wd * dRaw[1],
                    wa * a[2] + wb * b[2] + wc * c[2] + wd * dRaw[2],
                    rStart + (rEnd - rStart) * t,
            };
        }
        return out;
    }

    //  building vocabulary

    protected static BlockState leaves(Block block) {
        return block.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
    }

    /** Upright (axis-Y) log. */
    protected static BlockState log(Block block) {
        return block.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
    }

    /** Hanging lantern. */
    protected static BlockState hangingLantern() {
        return Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true);
    }

    protected static void set(WorldGenLevel level, int x, int y, int z, BlockState state) {
        // The lower bound itself is excluded, which matches fill() starting at bound + 1.
        // Out-of-range writes are dropped without notice.
        if (y <= level.m_141937_() || y >= level.m_151558_()) return;
        level.m_7731_(new BlockPos(x, y, z), state, 2);
    }

    protected static void setIfAir(WorldGenLevel level, int x, int y, int z, BlockState state) {
        if (y <= level.m_141937_() || y >= level.m_151558_()) return;
        BlockPos pos = new BlockPos(x, y, z);
        if (level.m_8055_(pos).m_60795_()) level.m_7731_(pos, state, 2);
    }

    protected static void fill(WorldGenLevel level, int x, int z, int from, int to, BlockState state) {
        // If clamping leaves from greater than to, nothing is written.
        from = Math.max(from, level.m_141937_() + 1);
        to = Math.min(to, level.m_151558_() - 1);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = from; y <= to; y++) {
            level.m_7731_(pos.m_122178_(x, y, z), state, 2);
        }
    }

    protected static void chest(WorldGenLevel level, RandomSource random, int x, int y, int z, ResourceLocation loot) {
        BlockPos pos = new BlockPos(x, y, z);
        // The chest block is placed first so its block entity exists when the loot table is
        // attached.
        level.m_7731_(pos, Blocks.f_50087_.m_49966_(), 2);
        RandomizableContainerBlockEntity.m_222766_(level, random, pos, loot);
    }

    /** Clears above, sets the surface and fills the subsoil below it. */
    protected static void standardColumn(WorldGenLevel level, int x, int z, int top,
                                         BlockState surface, BlockState subsurface) {
        FeatureTerrain.clearAbove(level, x, z, top, 40);
        set(level, x, top, z, surface);
        FeatureTerrain.fillBelow(level, x, z, top, subsurface);
    }

    /** Horizontal distance between two columns. */
    protected static double dist(int ax, int az, int bx, int bz) {
        double dx = ax - bx, dz = az - bz;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Distance from the centre relative to a noisy coastline: 1 = on the shore. */
    protected static double coastT(IslandPlan plan, int x, int z, double base, double amplitude) {
        double dx = x - plan.cx, dz = z - plan.cz, r = Math.sqrt(dx * dx + dz * dz);
        // This avoids dividing by r = 0 at the centre column.
        if (r < 1e-3) return 0;
        // The coarse noise is sampled on the unit direction, so the shoreline varies only with
        // angle. The fine term adds position jitter scaled by 2.5.
        double nx = dx / r, nz = dz / r;
        double n = FeatureTerrain.valueNoise(plan.seed, nx * 2.2 + 50, nz * 2.2 + 50, 401) * 0.7
                + FeatureTerrain.valueNoise(plan.seed, nx * 5.5 + 80, nz * 5.5 + 80, 402) * 0.3;
        // Example: radius 40, base 0.8, amplitude 0.3 and n 0.5 give an edge of 38. Then r 30 with
        // fine 1 returns 31/38 ~ 0.82.
        double edge = plan.radius * (base + amplitude * n);
        double fine = FeatureTerrain.valueNoise(plan.seed, x * 0.09, z * 0.09, 403) * 2.5;
        return (r + fine) / edge;
    }
}
