/*
 * Builds a poneglyph monolith into a level column by column: each public place overload reduces to
 * a Spec, and place walks every column of the footprint widened by the decoration reach and hands
 * each to column. column measures how far the position lies outside the slab's footprint, as a
 * ring number. Ring 0 becomes stone with a plinth core and foundation, ring 1 becomes the plinth
 * rim with its vines, and the outer ring becomes the moss halo. All random-looking choices come
 * from hash01 on coordinates and a salt, so rebuilding the same spec at the same spot yields the
 * same blocks.
 */
package xyz.sysaro.roadtolaughtale.world.features;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import xyz.sysaro.roadtolaughtale.blocks.PoneglyphShape;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;

/**
 * Builds a shaped poneglyph slab, optionally rooted on a plinth course and surrounded by a halo of
 * moss and vines, all described by a {@link Spec}.
 */
public final class Monolith {

    /** Which plinth roots the slab. */
    public enum Plinth {NONE, WEATHERED, DEEPSLATE}

    /**
     * A monolith's whole recipe: the block, its dimensions, which way the glyphs face, the plinth
     * kind, whether the plinth sits a block into the ground, and how much moss grows around it.
     */
    public record Spec(BlockState state,
                       int width, int height, int depth,
                       Direction front,
                       Plinth plinth,
                       boolean sunken,
                       int moss) {

        public static final int ROAD_WIDTH = 4;
        public static final int ROAD_HEIGHT = 5;
        public static final int LORE_WIDTH = 3;
        public static final int LORE_HEIGHT = 4;
        public static final int RIO_WIDTH = 5;
        public static final int RIO_HEIGHT = 6;

        public static Spec road(BlockState state, Direction front) {
            return new Spec(state, 4, 5, 4, front, Plinth.WEATHERED, false, 1);
        }

        /** A low block on a sunken, heavily mossed plinth. */
        public static Spec lore(BlockState state, Direction front) {
            return new Spec(state, 3, 4, 3, front, Plinth.WEATHERED, true, 2);
        }

        /** A block on a deepslate plinth without moss. */
        public static Spec history(BlockState state, Direction front) {
            return new Spec(state, 3, 4, 3, front, Plinth.DEEPSLATE, false, 0);
        }

        public static Spec rio(BlockState state, Direction front) {
            return new Spec(state, 5, 6, 5, front, Plinth.NONE, false, 0);
        }

        /** Glyph facing; a vertical front falls back to north. */
        public Direction front() {
            // Overrides the record accessor, so every caller, including spanX, spanZ and the
            // shaped stone, sees the north fallback while the stored component keeps whatever was
            // passed.
            return front.m_122434_().m_122479_() ? front : Direction.NORTH;
        }

        /** Slab footprint along the X axis. */
        public int spanX() {
            // Width runs across the front: a north or south front (Z axis) gives spanX = width, so
            // road() facing north spans 4 on X and 4 on Z, and a 4 wide, 3 deep spec facing east
            // spans 3 on X and 4 on Z.
            return front().m_122434_() == Direction.Axis.Z ? width : depth;
        }

        /** Slab footprint along the Z axis. */
        public int spanZ() {
            return front().m_122434_() == Direction.Axis.Z ? depth : width;
        }

        /** Reach of the decoration that hugs the slab, so a footprint can make room for it. */
        public int reach() {
            // One ring for a plinth rim plus one for moss, so road() reaches 2, lore() 2,
            // history() 1 and rio() 0; column only treats ring 1 as plinth when a plinth exists,
            // so a moss-only spec uses ring 1 for the halo.
            return (plinth != Plinth.NONE ? 1 : 0) + (moss > 0 ? 1 : 0);
        }

        /** Where the plinth course sits; a sunken plinth drops a block into the ground. */
        public int plinthY(int floorY) {
            return sunken ? floorY - 1 : floorY;
        }

        /** Where the shaped stone starts, clear of the plinth course. */
        public int stoneY(int floorY) {
            // A raised plinth lifts the stone one block above the floor; a sunken plinth sits at
            // floorY - 1 so the stone stays at floorY, and with no plinth the stone also starts at
            // floorY.
            return plinth != Plinth.NONE && !sunken ? floorY + 1 : floorY;
        }
    }

    private Monolith() {}

    /**
     * Places the whole structure with no clipping box.
     */
    public static void place(LevelAccessor level, BlockPos center, Spec spec) {
        place(level, center, spec, null);
    }

    /**
     * Raises the slab centered on {@code center} together with its plinth and moss halo. When
     * {@code bound} is given, only columns inside it are placed.
     */
    public static void place(LevelAccessor level, BlockPos center, Spec spec, @Nullable BoundingBox bound) {
        int reach = spec.reach();
        // Halo bounds: with center x = 10, spanX = 4 and reach 2, minX(...) is 8, so the loop
        // covers x from 6 to 13.
        int minX = minX(center, spec) - reach;
        int minZ = minZ(center, spec) - reach;
        int maxX = minX(center, spec) + spec.spanX() - 1 + reach;
        int maxZ = minZ(center, spec) + spec.spanZ() - 1 + reach;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Clipping is by column only; the vertical range of bound is not consulted, so a
                // column inside it is built to its full height.
                if (bound != null && (x < bound.m_162395_() || x > bound.m_162399_()
                        || z < bound.m_162398_() || z > bound.m_162401_())) {
                    continue;
                }
                column(level, x, z, center, spec);
            }
        }
    }

    /** The box a placed monolith may occupy: footprint plus decoration halo, foundation and headroom. */
    public static BoundingBox bounds(BlockPos center, Spec spec) {
        int reach = spec.reach();
        int minX = minX(center, spec);
        int minZ = minZ(center, spec);
        int floor = center.m_123342_();
        // Y limits mirror the deepest and highest writes: foundation reaches four below the plinth
        // or stone bottom, and stoneColumn clears three rows starting at the stone's top, ending
        // at stoneY + height + 2.
        return new BoundingBox(
                minX - reach, spec.plinthY(floor) - 4, minZ - reach,
                minX + spec.spanX() - 1 + reach, spec.stoneY(floor) + spec.height() + 2, minZ + spec.spanZ() - 1 + reach);
    }

    /**
     * Public so a caller can build a single column, but it recomputes the footprint from center
     * and spec every call and ignores positions beyond the reach.
     */
    public static void column(LevelAccessor level, int x, int z, BlockPos center, Spec spec) {
        int minX = minX(center, spec);
        int minZ = minZ(center, spec);
        int maxX = minX + spec.spanX() - 1;
        int maxZ = minZ + spec.spanZ() - 1;
        // Distance outside the footprint on X, zero inside; with minX 8 and maxX 11, x = 6 gives 2
        // and x = 13 gives 2.
        int ox = x < minX ? minX - x : Math.max(0, x - maxX);
        int oz = z < minZ ? minZ - z : Math.max(0, z - maxZ);
        // Chebyshev ring, so halo corners count as the same ring as the sides.
        int ring = Math.max(ox, oz);
        if (ring > spec.reach()) {
            return;
        }
        int floor = center.m_123342_();
        if (ring == 0) {
            stoneColumn(level, x, z, x - minX, z - minZ, floor, spec);
        } else if (ring == 1 && spec.plinth() != Plinth.NONE) {
            plinthRing(level, x, z, minX, minZ, maxX, maxZ, floor, spec);
        } else if (spec.moss() > 0) {
            mossHalo(level, x, z, floor, spec);
        }
    }

    /**
     * Builds a slab centered on {@code center}. Width runs along {@code axis} and depth across it.
     */
    public static void placeCentered(LevelAccessor level, BlockPos center, BlockState state,
                                     int width, int height, int depth, Direction.Axis axis) {
        int spanX = axis == Direction.Axis.X ? width : depth;
        int spanZ = axis == Direction.Axis.X ? depth : width;
        // Shifts to the minimum corner so the base-corner overload can add the halves back; the
        // two halvings cancel, keeping odd spans centered.
        BlockPos base = center.m_7918_(-(spanX / 2), 0, -(spanZ / 2));
        place(level, base, state, width, height, depth, axis);
    }

    /**
     * Builds a slab from its minimum corner {@code base}. The plinth and moss follow from the block,
     * and the front is picked by hash from the two sides facing across {@code axis}.
     */
    public static void place(LevelAccessor level, BlockPos base, BlockState state,
                             int width, int height, int depth, Direction.Axis axis) {
        int spanX = axis == Direction.Axis.X ? width : depth;
        int spanZ = axis == Direction.Axis.X ? depth : width;
        // The salted hash of the base picks one of the two faces across the axis, so the same base
        // always gets the same front.
        boolean flip = hash01(base.m_123341_(), base.m_123342_(), base.m_123343_(), 0x11) < 0.5;
        Direction front = axis == Direction.Axis.X
                ? (flip ? Direction.SOUTH : Direction.NORTH)
                : (flip ? Direction.EAST : Direction.WEST);
        Spec spec;
        // Lore and road blocks get the same plinth, sinking and moss as the lore() and road()
        // presets, but with the caller's dimensions; any other block gets a bare slab.
        if (state.m_60713_(RTLBlocks.LORE_PONEGLYPH.get())) {
            spec = new Spec(state, width, height, depth, front, Plinth.WEATHERED, true, 2);
        } else if (state.m_60713_(RTLBlocks.ROAD_PONEGLYPH.get())) {
            spec = new Spec(state, width, height, depth, front, Plinth.WEATHERED, false, 1);
        } else {
            spec = new Spec(state, width, height, depth, front, Plinth.NONE, false, 0);
        }
        // Converts the corner to the center that minX and minZ invert: a span of 5 at base x = 0
        // gives center 2, and minX is 2 - 2 = 0 again.
        place(level, new BlockPos(base.m_123341_() + spanX / 2, base.m_123342_(), base.m_123343_() + spanZ / 2), spec, null);
    }

    private static int minX(BlockPos center, Spec spec) {
        // Integer halving puts an even span's extra column on the positive side: spanX 4 around x
        // = 10 covers 8 to 11.
        return center.m_123341_() - spec.spanX() / 2;
    }

    private static int minZ(BlockPos center, Spec spec) {
        return center.m_123343_() - spec.spanZ() / 2;
    }

    private static void stoneColumn(LevelAccessor level, int x, int z, int lx, int lz, int floor, Spec spec) {
        int stoneY = spec.stoneY(floor);
        int top = stoneY + spec.height();
        // Clears three rows of headroom from the stone's top upward.
        for (int y = top; y < top + 3; y++) {
            clear(level, x, y, z);
        }
        int bottom = stoneY;
        if (spec.plinth() != Plinth.NONE) {
            int plinthY = spec.plinthY(floor);
            set(level, x, plinthY, z, plinthCore(spec, x, plinthY, z));
            bottom = plinthY;
        }
        foundation(level, x, z, bottom, spec);
        int spanX = spec.spanX();
        int spanZ = spec.spanZ();
        for (int ly = 0; ly < spec.height(); ly++) {
            // Each flag says whether the slab continues one cell further on that side: lower z,
            // higher z, higher x, lower x, above and below, so edge and corner cells get their own
            // shape.
            BlockState block = PoneglyphShape.shaped(spec.state(), spec.front(),
                    lz > 0, lz < spanZ - 1, lx < spanX - 1, lx > 0,
                    ly < spec.height() - 1, ly > 0);
            set(level, x, stoneY + ly, z, block);
        }
    }

    private static void plinthRing(LevelAccessor level, int x, int z, int minX, int minZ, int maxX, int maxZ,
                                   int floor, Spec spec) {
        int plinthY = spec.plinthY(floor);
        int stoneY = spec.stoneY(floor);
        // Clears from just above the rim to the stone's top, so terrain does not bury the rim or
        // block vines.
        for (int y = plinthY + 1; y < stoneY + spec.height(); y++) {
            clear(level, x, y, z);
        }
        foundation(level, x, z, plinthY, spec);
        boolean cornerX = x < minX || x > maxX;
        boolean cornerZ = z < minZ || z > maxZ;
        // A cell outside the footprint on both axes is a corner and has no side, so it never grows
        // vines and never becomes the step.
        boolean corner = cornerX && cornerZ;
        Direction side = null;
        if (!corner) {
            if (x < minX) {
                side = Direction.WEST;
            } else if (x > maxX) {
                side = Direction.EAST;
            } else if (z < minZ) {
                side = Direction.NORTH;
            } else {
                side = Direction.SOUTH;
            }
        }
        // Only a raised plinth gets a step, and only on the single edge matching the front; the
        // step also suppresses moss there.
        boolean step = !spec.sunken() && side == spec.front();
        BlockState rim;
        if (step) {
            rim = stairs(spec).m_61124_(StairBlock.f_56841_, spec.front().m_122424_());
        } else if (corner) {
            rim = spec.plinth() == Plinth.DEEPSLATE ? Blocks.f_152593_.m_49966_() : Blocks.f_50225_.m_49966_();
        } else {
            rim = plinthBody(spec, x, plinthY, z);
        }
        set(level, x, plinthY, z, rim);
        if (spec.moss() > 0 && !step) {
            int above = plinthY + 1;
            double roll = hash01(x, above, z, 0x1f);
            double creep = spec.moss() >= 2 ? 0.38 : 0.14;
            // Vines need a side to hang from; with moss 2 they appear when roll is below 0.38,
            // otherwise below 0.14.
            if (side != null && roll < creep) {
                BlockState vine = Blocks.f_50191_.m_49966_().m_61124_(VineBlock.m_57883_(side.m_122424_()), true);
                // Length is 1 plus the truncated scaled hash: 1 to 3 with heavy moss, 1 to 2
                // otherwise, and the loop also stops before the stone's top.
                int length = 1 + (int) (hash01(x, above, z, 0x25) * (spec.moss() >= 2 ? 3 : 2));
                for (int y = above; y < above + length && y < stoneY + spec.height(); y++) {
                    set(level, x, y, z, vine);
                }
            } else if (roll > (spec.moss() >= 2 ? 0.55 : 0.86)) {
                set(level, x, above, z, Blocks.f_152543_.m_49966_());
            }
        }
    }

    private static void mossHalo(LevelAccessor level, int x, int z, int floor, Spec spec) {
        BlockPos ground = new BlockPos(x, floor - 1, z);
        BlockPos above = ground.m_7494_();
        BlockState groundState = level.m_8055_(ground);
        // Leaves the column untouched unless both state tests on the ground and the block above
        // pass.
        if (!level.m_6425_(ground).m_76178_() || !level.m_8055_(above).m_60795_()) {
            return;
        }
        double roll = hash01(x, floor, z, 0x29);
        boolean heavy = spec.moss() >= 2;
        if (groundState.m_204336_(BlockTags.f_144274_) && roll < (heavy ? 0.50 : 0.18)) {
            level.m_7731_(ground, Blocks.f_152544_.m_49966_(), 2);
            // Updates the local copy so the next check sees the converted ground rather than the
            // state read before it changed.
            groundState = Blocks.f_152544_.m_49966_();
        }
        // Uses a different salt from the conversion roll, so the two decisions are independent per
        // column.
        if (groundState.m_280296_() && hash01(x, floor, z, 0x2b) < (heavy ? 0.30 : 0.10)) {
            level.m_7731_(above, Blocks.f_152543_.m_49966_(), 2);
        }
    }

    private static void foundation(LevelAccessor level, int x, int z, int bottomY, Spec spec) {
        BlockState fill = spec.plinth() == Plinth.DEEPSLATE ? Blocks.f_152550_.m_49966_() : Blocks.f_50069_.m_49966_();
        // Fills up to four blocks under bottomY; positions that pass none of the three state tests
        // are kept, so the stone is not laid over them.
        for (int y = bottomY - 1; y >= bottomY - 4; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || !level.m_6425_(pos).m_76178_() || state.m_247087_()) {
                level.m_7731_(pos, fill, 2);
            }
        }
    }

    private static BlockState plinthCore(Spec spec, int x, int y, int z) {
        // The coordinates are accepted but not used, so every core block of one plinth kind is the
        // same.
        return spec.plinth() == Plinth.DEEPSLATE ? Blocks.f_152555_.m_49966_() : Blocks.f_50222_.m_49966_();
    }

    private static BlockState plinthBody(Spec spec, int x, int y, int z) {
        // One hash value picks the variant: for deepslate, below 0.60, then below 0.85, then the
        // rest.
        double h = hash01(x, y, z, 0x17);
        if (spec.plinth() == Plinth.DEEPSLATE) {
            if (h < 0.60) return Blocks.f_152555_.m_49966_();
            return h < 0.85 ? Blocks.f_152559_.m_49966_() : Blocks.f_152595_.m_49966_();
        }
        // Heavier moss widens the first band: with moss 1, h below 0.25 picks the first block,
        // 0.25 to 0.47 the second, and the rest the plain block.
        double mossy = spec.moss() >= 2 ? 0.45 : (spec.moss() == 1 ? 0.25 : 0.10);
        if (h < mossy) return Blocks.f_50223_.m_49966_();
        return h < mossy + 0.22 ? Blocks.f_50224_.m_49966_() : Blocks.f_50222_.m_49966_();
    }

    private static BlockState stairs(Spec spec) {
        return spec.plinth() == Plinth.DEEPSLATE ? Blocks.f_152556_.m_49966_() : Blocks.f_50631_.m_49966_();
    }

    private static void set(LevelAccessor level, int x, int y, int z, BlockState state) {
        // Writes are skipped for any y that m_151562_ flags, so a monolith near the height limits
        // is built only partly.
        if (level.m_151562_(y)) {
            return;
        }
        level.m_7731_(new BlockPos(x, y, z), state, 2);
    }

    private static void clear(LevelAccessor level, int x, int y, int z) {
        if (level.m_151562_(y)) {
            return;
        }
        BlockPos pos = new BlockPos(x, y, z);
        // Writes only where the current state fails the test, avoiding a redundant set.
        if (!level.m_8055_(pos).m_60795_()) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        }
    }

    /** Deterministic hash of the coordinates and salt into [0, 1), so decoration is repeatable. */
    public static double hash01(int x, int y, int z, int salt) {
        // Each axis and the salt is multiplied by its own odd 64-bit constant before mixing, so
        // swapped coordinates or different salts give unrelated values.
        long h = x * 0x9E3779B97F4A7C15L;
        h ^= y * 0xC2B2AE3D27D4EB4FL;
        h ^= z * 0x165667B19E3779B9L;
        h ^= salt * 0x27D4EB2F165667C5L;
        h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL;
        h = (h ^ (h >>> 33)) * 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        // Keeps the top 53 bits and scales by 2^-53, so the result is at least 0 and strictly
        // below 1.
        return (h >>> 11) * 0x1.0p-53;
    }
}
