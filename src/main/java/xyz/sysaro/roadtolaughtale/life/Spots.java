package xyz.sysaro.roadtolaughtale.life;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Where a body may actually stand: loaded-chunk checks and searches for standable feet positions.
 */
public final class Spots {

    /** Marker for "no y known": searches start from the surface instead. */
    public static final int UNKNOWN_Y = Integer.MIN_VALUE;

    private Spots() {
    }

    /** True when the chunk is already loaded; never loads it. */
    public static boolean loaded(ServerLevel level, int x, int z) {
        // The shift turns a block coordinate into a chunk coordinate and rounds negatives down: x
        // = -1 is chunk -1.
        return level.m_7726_().m_7131_(x >> 4, z >> 4) != null;
    }

    /** True when the position is in a loaded chunk whose blocks are ticking. */
    public static boolean ticking(ServerLevel level, BlockPos pos) {
        // The loaded check runs first, so the ticking test is never reached for an unloaded chunk.
        return loaded(level, pos.m_123341_(), pos.m_123343_()) && level.m_143340_(pos);
    }

    /**
     * A standable feet position in the column x/z. Searches alternately up and down from
     * {@code yHint} (or the sampled surface when it is {@link #UNKNOWN_Y}).
     *
     * @return feet position, or {@code null} if nothing viable within {@code range}
     */
    @Nullable
    public static BlockPos standable(ServerLevel level, int x, int yHint, int z, int height, int range) {
        if (!loaded(level, x, z)) return null;
        int y0 = yHint == UNKNOWN_Y
                ? level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) : yHint;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i <= range * 2; i++) {
            // Offsets go 0, -1, +1, -2, +2…, trying lower first; range 5 makes 11 tries.
            int dy = (i & 1) == 0 ? i / 2 : -((i + 1) / 2);
            int y = y0 + dy;
            // Skips feet within two blocks of the bottom and spots whose head room would reach the
            // height limit.
            if (y <= level.m_141937_() + 1 || y + height >= level.m_151558_()) continue;
            pos.m_122178_(x, y, z);
            if (canStand(level, pos, height)) return pos.m_7949_();
        }
        return null;
    }

    /**
     * A standable spot at the hint's column, or else in growing square rings around it, up to
     * {@code spread} blocks out.
     */
    @Nullable
    public static BlockPos standableAround(ServerLevel level, BlockPos hint, int height, int range,
                                            int spread) {
        BlockPos out = standable(level, hint.m_123341_(), hint.m_123342_(), hint.m_123343_(), height, range);
        // Ring r holds 8·r columns; a spread of 4 tries up to 1 + 8 + 16 + 24 + 32 = 81 columns.
        for (int r = 1; out == null && r <= spread; r++) {
            for (int dx = -r; dx <= r && out == null; dx++) {
                for (int dz = -r; dz <= r && out == null; dz++) {
                    // Only the ring's edge; inner cells were tried in smaller rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    out = standable(level, hint.m_123341_() + dx, hint.m_123342_(), hint.m_123343_() + dz, height, range);
                }
            }
        }
        return out;
    }

    /** Solid supported floor, water-free, with {@code height} blocks of room above the feet. */
    public static boolean canStand(ServerLevel level, BlockPos feet, int height) {
        BlockPos below = feet.m_7495_();
        BlockState floor = level.m_8055_(below);
        // Real floors only: something with collision, no leaves, no fluid, and none of the
        // excluded blocks and tags.
        if (floor.m_60812_(level, below).m_83281_()) return false;
        if (floor.m_204336_(BlockTags.f_13035_)) return false;
        if (!level.m_6425_(below).m_76178_()) return false;
        if (floor.m_60713_(Blocks.f_50450_)) return false;
        if (floor.m_204336_(BlockTags.f_13076_)) return false;
        if (floor.m_204336_(BlockTags.f_13087_)) return false;
        if (floor.m_60713_(Blocks.f_50128_)) return false;
        if (!floor.m_60783_(level, below, Direction.UP)) {
            // Thin supports count when they reach at least half a block high.
            if (floor.m_60812_(level, below).m_83297_(Direction.Axis.Y) < 0.5) return false;
        }
        // Every block from the feet up through height - 1 must have no collision and no fluid.
        for (int i = 0; i < height; i++) {
            BlockPos p = feet.m_6630_(i);
            BlockState s = level.m_8055_(p);
            if (!s.m_60812_(level, p).m_83281_()
                    || !level.m_6425_(p).m_76178_() || s.m_204336_(BlockTags.f_13076_)
                    || s.m_60713_(Blocks.f_50685_)
                    || s.m_60713_(Blocks.f_152499_)) return false;
        }
        return true;
    }

    /**
     * Walks down from the top of the heightmap through solid blocks to the first air, then through
     * that air to the next floor, and returns the feet y on it; {@link #UNKNOWN_Y} when the chunk is
     * not loaded or the world bottom is reached.
     */
    public static int floorBelowAir(ServerLevel level, int x, int z) {
        if (!loaded(level, x, z)) return UNKNOWN_Y;
        int h = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        int px = x;
        int py = h - 1;
        int pz = z;
        int bottom = level.m_141937_() + 1;
        while (py > bottom && !level.m_8055_(new BlockPos(px, py, pz)).m_60795_()) py--;
        if (py <= bottom) return UNKNOWN_Y;
        while (py > bottom && level.m_8055_(new BlockPos(px, py, pz)).m_60795_()) py--;
        // Returns the block above the floor: a roof, air gap and floor at y 64 give 65.
        return py <= bottom ? UNKNOWN_Y : py + 1;
    }

    /** Is the sky hidden above the head (under a roof, in a cellar)? */
    public static boolean roofed(ServerLevel level, BlockPos feet) {
        return !level.m_45527_(feet.m_7494_());
    }

}
