// Stand-in for net.minecraft.core.BlockPos (written from the mod's calls): an integer block position
// (Minecraft's Vec3i folded in), with the mutable cursor MutableBlockPos.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos implements Comparable<BlockPos> {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0); // ZERO

    // Packing of asLong: 26 bits x, 26 bits z, 12 bits y (as in Minecraft's long form).
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;
    private static final int X_SHIFT = Y_BITS + XZ_BITS, Z_SHIFT = Y_BITS;

    private int x, y, z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() { return x; } // getX
    public int m_123342_() { return y; } // getY
    public int m_123343_() { return z; } // getZ
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    protected void setXYZ(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // ---- factories ----
    public static BlockPos m_274561_(double x, double y, double z) { // containing
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
    public static BlockPos m_274446_(Vec3 v) { return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_); } // containing(Position)

    public static long m_121882_(int x, int y, int z) { // asLong(x, y, z)
        return ((x & XZ_MASK) << X_SHIFT) | ((z & XZ_MASK) << Z_SHIFT) | (y & Y_MASK);
    }
    public static int m_121983_(long packed) { return (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); } // getX(long)
    public static int m_122008_(long packed) { return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS)); } // getY(long)
    public static int m_122015_(long packed) { return (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); } // getZ(long)
    public static BlockPos m_122022_(long packed) { // of(long)
        return new BlockPos(m_121983_(packed), m_122008_(packed), m_122015_(packed));
    }
    public long m_121878_() { return m_121882_(x, y, z); } // asLong

    /** betweenClosed: every position of the box spanned by a and b (inclusive); one cursor reused while iterating. */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        int x0 = Math.min(a.x, b.x), y0 = Math.min(a.y, b.y), z0 = Math.min(a.z, b.z);
        int x1 = Math.max(a.x, b.x), y1 = Math.max(a.y, b.y), z1 = Math.max(a.z, b.z);
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private int ix = x0, iy = y0, iz = z0;
            private boolean done = false;
            @Override public boolean hasNext() { return !done; }
            @Override public BlockPos next() {
                if (done) throw new NoSuchElementException();
                cursor.m_122178_(ix, iy, iz);
                if (++ix > x1) { ix = x0; if (++iy > y1) { iy = y0; if (++iz > z1) done = true; } }
                return cursor;
            }
        };
    }

    // ---- relative positions (always new immutable positions) ----
    public BlockPos m_7918_(int dx, int dy, int dz) { // offset
        return dx == 0 && dy == 0 && dz == 0 ? m_7949_() : new BlockPos(x + dx, y + dy, z + dz);
    }
    public BlockPos offset(int dx, int dy, int dz) { return m_7918_(dx, dy, dz); }
    public BlockPos m_121955_(BlockPos o) { return m_7918_(o.x, o.y, o.z); } // offset(Vec3i)
    public BlockPos m_7494_() { return m_6630_(1); } // above
    public BlockPos m_6630_(int n) { return m_7918_(0, n, 0); } // above(n)
    public BlockPos m_7495_() { return m_6625_(1); } // below
    public BlockPos m_6625_(int n) { return m_7918_(0, -n, 0); } // below(n)
    public BlockPos above() { return m_7494_(); }
    public BlockPos m_122029_() { return m_121945_(Direction.EAST); } // east
    public BlockPos m_121945_(Direction d) { return m_5484_(d, 1); } // relative
    public BlockPos m_5484_(Direction d, int n) { // relative(dir, n)
        return m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n);
    }
    /** rotate: turns the position about the origin (in the horizontal plane) by the named rotation. */
    public BlockPos m_7954_(net.minecraft.world.level.block.Rotation rotation) {
        return switch (rotation.name()) {
            case "CLOCKWISE_90" -> new BlockPos(-z, y, x);
            case "CLOCKWISE_180" -> new BlockPos(-x, y, -z);
            case "COUNTERCLOCKWISE_90" -> new BlockPos(z, y, -x);
            default -> m_7949_();
        };
    }
    public BlockPos m_7949_() { return this; } // immutable
    public MutableBlockPos m_122032_() { return new MutableBlockPos(x, y, z); } // mutable

    // ---- distances ----
    public double m_123331_(BlockPos o) { // distSqr
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }
    public int m_123333_(BlockPos o) { // distManhattan
        return Math.abs(x - o.x) + Math.abs(y - o.y) + Math.abs(z - o.z);
    }

    public String m_123344_() { return x + ", " + y + ", " + z; } // toShortString

    @Override public boolean equals(Object o) {
        return this == o || o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public int compareTo(BlockPos o) {
        if (y != o.y) return Integer.compare(y, o.y);
        if (z != o.z) return Integer.compare(z, o.z);
        return Integer.compare(x, o.x);
    }
    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    /** A position that can be moved in place (equal to a BlockPos with the same coordinates while unchanged). */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos(double x, double y, double z) { this(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }

        public MutableBlockPos m_122178_(int x, int y, int z) { setXYZ(x, y, z); return this; } // set
        public MutableBlockPos set(int x, int y, int z) { return m_122178_(x, y, z); }
        public MutableBlockPos m_122169_(double x, double y, double z) { // set(double...)
            return m_122178_(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        }
        public MutableBlockPos m_122173_(Direction d) { return m_122175_(d, 1); } // move(dir)
        public MutableBlockPos m_122175_(Direction d, int n) { // move(dir, n)
            return m_122184_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n);
        }
        public MutableBlockPos m_122184_(int dx, int dy, int dz) { // move(dx, dy, dz)
            return m_122178_(getX() + dx, getY() + dy, getZ() + dz);
        }
        public MutableBlockPos move(int dx, int dy, int dz) { return m_122184_(dx, dy, dz); }
        public MutableBlockPos m_142448_(int y) { return m_122178_(getX(), y, getZ()); } // setY

        // relative positions of a cursor are new immutable positions, never the cursor itself
        @Override public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }
        @Override public BlockPos m_7949_() { return new BlockPos(getX(), getY(), getZ()); } // immutable
    }
}
