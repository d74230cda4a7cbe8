package xyz.sysaro.roadtolaughtale.ship;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Choix de l'endroit où un navire prend la mer quand on l'invoque.
 *
 * On exige donc de l'eau devant soi, sur un espace large comme la coque.
 */
public final class ShipLaunch {

    /**
     * Maximum distance in blocks from the eyes to the water the player is aiming at.
     */
    private static final double REACH = 32.0D;

    private ShipLaunch() {
    }

    /**
     * @return le point où placer le navire (la surface moins son tirant d'eau), ou null si l'eau manque.
     */
    @Nullable
    public static Vec3 findSpot(Level level, Player player, ShipType type) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(REACH));
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, player));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return null;
        }
        BlockPos water = hit.m_82425_();
        FluidState fluid = level.m_6425_(water);
        // The aimed block must itself be water, not just any block the ray hit.
        if (!fluid.m_205070_(FluidTags.f_13131_)) {
            return null;
        }
        float yaw = player.m_146908_() * ((float) Math.PI / 180F);
        double fx = -Mth.m_14031_(yaw);
        double fz = Mth.m_14089_(yaw);
        // On essaie plusieurs décalages le long du regard, du plus loin au plus près.
        for (double shift : new double[]{type.length() / 2.0F - 1.0F, type.length() / 4.0F, 0.0D, -type.length() / 4.0F}) {
            double cx = water.m_123341_() + 0.5D + fx * shift;
            double cz = water.m_123343_() + 0.5D + fz * shift;
            if (fits(level, cx, water.m_123342_(), cz, yaw, type)) {
                // Surface equals the block Y plus the fluid height inside that block.
                double surface = water.m_123342_() + fluid.m_76155_(level, water);
                return new Vec3(cx, surface - type.draft(), cz);
            }
        }
        return null;
    }

    public static boolean fits(Level level, double cx, int waterY, double cz, float yaw, ShipType type) {
        double fx = -Mth.m_14031_(yaw);
        double fz = Mth.m_14089_(yaw);
        // (rx, rz) is perpendicular to the forward vector (fx, fz), giving the sideways axis
        // across the beam.
        double rx = -Mth.m_14089_(yaw);
        double rz = -Mth.m_14031_(yaw);
        int total = 0;
        int ok = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        double half = type.length() / 2.0F;
        // The side samples sit 0.3 inside the hull edge.
        double side = type.beam() / 2.0F - 0.3D;
        // One row every 1.5 blocks along the hull, each row with three side points. For example,
        // length 10 gives 7 rows, so 21 points.
        for (double f = -half; f <= half + 0.01D; f += 1.5D) {
            for (double s : new double[]{-side, 0.0D, side}) {
                total++;
                pos.m_122169_(cx + fx * f + rx * s, waterY, cz + fz * f + rz * s);
                boolean water = level.m_6425_(pos).m_205070_(FluidTags.f_13131_);
                // The block above must have no collision shape and hold no water, so the sampled
                // layer has to be the top of the water.
                pos.m_122184_(0, 1, 0);
                boolean clear = level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                        && !level.m_6425_(pos).m_205070_(FluidTags.f_13131_);
                if (water && clear) {
                    ok++;
                }
            }
        }
        // Jusqu'à un septième des points peut manquer d'eau ou être encombré.
        return total - ok <= total / 7;
    }
}
