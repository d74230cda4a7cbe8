package xyz.sysaro.roadtolaughtale.world.features;

import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Terrain utilities for feature islands: finding the local ground, clearing headroom above it,
 * filling below it, and smooth value noise.
 */
public final class FeatureTerrain {
    private static final int SCAN_UP = 16;
    private static final int SCAN_DOWN = 40;

    /** Headroom cleared above the ground. */
    public static final int CLEAR_ABOVE = 40;
    /** Cap on sub-surface fill depth per column. */
    public static final int MAX_FILL = 96;

    private FeatureTerrain() {}

    /**
     * Local ground top-Y at (x,z): scan DOWN from {@code fromY + SCAN_UP} for the first solid
     * block and return the Y above it. Returns {@link Integer#MIN_VALUE} if a fluid is hit first or
     * no solid block sits within {@code [fromY-SCAN_DOWN, fromY+SCAN_UP]}.
     */
    public static int surfaceY(WorldGenLevel level, int x, int z, int fromY) {
        // Both ends are clamped to the build range. The lowest build Y is never scanned.
        int top = Math.min(level.m_151558_() - 1, fromY + SCAN_UP);
        int bot = Math.max(level.m_141937_() + 1, fromY - SCAN_DOWN);
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (int y = top; y >= bot; y--) {
            mpos.m_122178_(x, y, z);
            BlockState st = level.m_8055_(mpos);
            // Air is skipped, and so is any non-fluid block that fails the solid test below.
            if (st.m_60795_()) continue;
            // Any fluid, including in a waterlogged block, means no ground for this column.
            if (!level.m_6425_(mpos).m_76178_()) return Integer.MIN_VALUE;
            if (st.m_280296_()) return y + 1;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Clear headroom above {@code groundTop}: flood below sea level, air above. Never edits the
     * ground block itself.
     */
    public static void clearAbove(WorldGenLevel level, int x, int z, int groundTop, int height) {
        // Cleared headroom below sea level becomes water, not air. The ground block at groundTop
        // is never touched.
        int sea = level.m_5736_();
        int yt = Math.min(level.m_151558_() - 1, groundTop + height);
        BlockState water = Blocks.f_49990_.m_49966_(), air = Blocks.f_50016_.m_49966_();
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (int y = groundTop + 1; y <= yt; y++) {
            mpos.m_122178_(x, y, z);
            BlockState st = level.m_8055_(mpos);
            if (y < sea) {
                // Blocks are only written when they differ, so repeat calls change nothing.
                if (!st.m_60713_(Blocks.f_49990_)) level.m_7731_(mpos, water, 2);
            } else if (!st.m_60795_()) {
                level.m_7731_(mpos, air, 2);
            }
        }
    }

    /**
     * Fill under {@code groundTop} down to the first dry solid block. {@code subsurface} is the 3
     * layers directly under the surface; below that falls back to stone. Bounded to
     * {@code MAX_FILL}.
     */
    public static void fillBelow(WorldGenLevel level, int x, int z, int groundTop, BlockState subsurface) {
        BlockState stone = Blocks.f_50069_.m_49966_();
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (int depth = 1; depth <= MAX_FILL; depth++) {
            int y = groundTop - depth;
            // The lowest build Y is never written.
            if (y <= level.m_141937_()) return;
            mpos.m_122178_(x, y, z);
            BlockState st = level.m_8055_(mpos);
            // This uses the same dry-solid test as surfaceY. A waterlogged solid block is
            // overwritten, not treated as ground.
            if (!st.m_60795_() && level.m_6425_(mpos).m_76178_() && st.m_280296_()) return;   // reached solid ground
            // Depth 1..3 gets the subsurface block, and depth 4 and deeper gets stone.
            level.m_7731_(mpos, depth <= 3 ? subsurface : stone, 2);
        }
    }

    /**
     * Variant of {@link #fillBelow} that picks the fill block per y level. Same solid-stop /
     * MAX_FILL bounding as the constant version.
     */
    public static void fillBelow(WorldGenLevel level, int x, int z, int groundTop, IntFunction<BlockState> byY) {
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (int depth = 1; depth <= MAX_FILL; depth++) {
            int y = groundTop - depth;
            if (y <= level.m_141937_()) return;
            mpos.m_122178_(x, y, z);
            BlockState st = level.m_8055_(mpos);
            if (!st.m_60795_() && level.m_6425_(mpos).m_76178_() && st.m_280296_()) return;   // reached solid ground
            // byY receives the absolute y, not the depth.
            level.m_7731_(mpos, byY.apply(y), 2);
        }
    }

    // ---- smooth value noise ----

    public static double smooth(double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        // Smoothstep 3t^2 - 2t^3 on clamped t; for example t = 0.25 gives 0.15625 and t = 0.5
        // gives 0.5.
        return t * t * (3.0 - 2.0 * t);
    }

    /** Smooth bilinear value noise in [-1, 1] sampled at (x, z). */
    public static double valueNoise(long island, double x, double z, int salt) {
        // Math.floor keeps negative coordinates right: x = -0.5 gives x0 = -1 and fx =
        // smooth(0.5).
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = smooth(x - x0), fz = smooth(z - z0);
        double c00 = RoadIslandLayout.hash01(island, x0, z0, salt) * 2 - 1;
        double c10 = RoadIslandLayout.hash01(island, x0 + 1, z0, salt) * 2 - 1;
        double c01 = RoadIslandLayout.hash01(island, x0, z0 + 1, salt) * 2 - 1;
        double c11 = RoadIslandLayout.hash01(island, x0 + 1, z0 + 1, salt) * 2 - 1;
        double nx0 = c00 + (c10 - c00) * fx;
        double nx1 = c01 + (c11 - c01) * fx;
        return nx0 + (nx1 - nx0) * fz;
    }

    /** Fractal (fBm) value noise in [-1, 1]. */
    public static double fbm(long island, double x, double z, double scale, int octaves, int salt) {
        double v = 0, amp = 1, norm = 0, freq = scale;
        for (int o = 0; o < octaves; o++) {
            // Each octave gets its own salt step of 17, so octaves use different lattices.
            v += valueNoise(island, x * freq, z * freq, salt + o * 17) * amp;
            norm += amp;
            amp *= 0.5;
            freq *= 2.0;
        }
        // With 3 octaves norm is 1.75, which keeps the result in [-1, 1]. With zero octaves this
        // is 0/0, which is NaN.
        return v / norm;
    }

    /**
     * Is the ground within a +/-{@code half} footprint of (x,z) roughly level (within {@code tol}
     * of {@code y}, with ground found at every sample)?
     */
    public static boolean isFlatEnough(WorldGenLevel level, int x, int z, int y, int half, int tol) {
        // Samples a 3x3 grid of corners, edge midpoints and centre: half = 5 gives offsets -5, 0
        // and 5. half = 0 gives one sample.
        for (int dz = -half; dz <= half; dz += Math.max(1, half)) {
            for (int dx = -half; dx <= half; dx += Math.max(1, half)) {
                // Each sample scans only 16 above to 40 below y, so ground outside that range
                // counts as not flat.
                int w = surfaceY(level, x + dx, z + dz, y);
                if (w == Integer.MIN_VALUE || Math.abs(w - y) > tol) return false;
            }
        }
        return true;
    }
}
