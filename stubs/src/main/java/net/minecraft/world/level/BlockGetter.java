// Stand-in for net.minecraft.world.level.BlockGetter (written from the mod's calls): read access to block states,
// fluids and block entities, and ray clipping through them.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState m_8055_(BlockPos pos); // getBlockState

    @Nullable BlockEntity m_7702_(BlockPos pos); // getBlockEntity

    default FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); } // getFluidState
    default BlockState getBlockState(BlockPos pos) { return m_8055_(pos); }
    default FluidState getFluidState(BlockPos pos) { return m_6425_(pos); }

    /**
     * clip: walks the segment from the context's start to its end block by block (3D DDA) and returns the first
     * block whose shape (collision or outline, per the context) or fluid (per the context) the segment meets;
     * a miss (at the end point) otherwise.
     */
    default BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = floor(from.f_82479_), y = floor(from.f_82480_), z = floor(from.f_82481_);
        int ex = floor(to.f_82479_), ey = floor(to.f_82480_), ez = floor(to.f_82481_);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = dx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx), tdy = dy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy),
                tdz = dz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
        double tmx = dx == 0 ? Double.MAX_VALUE : tdx * (dx > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
        double tmy = dy == 0 ? Double.MAX_VALUE : tdy * (dy > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
        double tmz = dz == 0 ? Double.MAX_VALUE : tdz * (dz > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
        // The walk gives up after 8192 blocks, while Minecraft's block traversal has no step
        // limit.
        for (int steps = 0; steps < 8192; steps++) {
            BlockHitResult hit = clipBlock(ctx, new BlockPos(x, y, z), from, to);
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            double next = Math.min(tmx, Math.min(tmy, tmz));
            if (next > 1.0) break;
            if (next == tmx) { x += sx; tmx += tdx; }
            else if (next == tmy) { y += sy; tmy += tdy; }
            else { z += sz; tmz += tdz; }
        }
        Direction back = Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : Math.abs(dy) >= Math.abs(dz) ? (dy > 0 ? Direction.DOWN : Direction.UP) : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.m_82426_(to, back, new BlockPos(ex, ey, ez));
    }

    private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
        if (m_151570_(pos)) return null;
        BlockState state = m_8055_(pos);
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        VoxelShape shape = ctx.m_45694_(state, this, pos);
        for (AABB box : shape.m_83299_()) {
            BlockHitResult hit = clipBox(box.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), from, to, pos);
            if (hit != null && hit.m_82450_().m_82557_(from) < bestDist) {
                best = hit;
                bestDist = hit.m_82450_().m_82557_(from);
            }
        }
        // A fluid counts only when no block shape was hit, and then as a full cube. Minecraft
        // clips the fluid's own shape and returns whichever of the block hit and the fluid hit is
        // nearer.
        if (best == null && ctx.m_45699_(m_6425_(pos))) {
            best = clipBox(new AABB(pos), from, to, pos);
        }
        return best;
    }

    /** Where the segment first enters the box (slab method), or null. */
    private static BlockHitResult clipBox(AABB box, Vec3 from, Vec3 to, BlockPos pos) {
        double[] lo = {box.f_82288_, box.f_82289_, box.f_82290_}, hi = {box.f_82291_, box.f_82292_, box.f_82293_};
        double[] o = {from.f_82479_, from.f_82480_, from.f_82481_}, d = {to.f_82479_ - o[0], to.f_82480_ - o[1], to.f_82481_ - o[2]};
        double tMin = 0, tMax = 1;
        int axis = -1;
        boolean negative = false;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12) {
                if (o[i] < lo[i] || o[i] > hi[i]) return null;
                continue;
            }
            double t1 = (lo[i] - o[i]) / d[i], t2 = (hi[i] - o[i]) / d[i];
            boolean neg = t1 > t2;
            if (neg) { double t = t1; t1 = t2; t2 = t; }
            if (t1 > tMin) { tMin = t1; axis = i; negative = neg; }
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return null;
        }
        Vec3 at = new Vec3(o[0] + d[0] * tMin, o[1] + d[1] * tMin, o[2] + d[2] * tMin);
        // A start inside the box always reports UP here. Minecraft's shape clip reports the face
        // opposite the ray's main direction.
        if (axis < 0) return new BlockHitResult(at, Direction.UP, pos, true);
        Direction face = switch (axis) {
            case 0 -> negative ? Direction.EAST : Direction.WEST;
            case 1 -> negative ? Direction.UP : Direction.DOWN;
            default -> negative ? Direction.SOUTH : Direction.NORTH;
        };
        return new BlockHitResult(at, face, pos, false);
    }

    private static int floor(double v) { return (int) Math.floor(v); }
}
