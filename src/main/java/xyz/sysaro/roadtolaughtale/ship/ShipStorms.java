package xyz.sysaro.roadtolaughtale.ship;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.Vec3;

import xyz.sysaro.roadtolaughtale.init.RTLGameRules;

/**
 * Thunderstorm effects for ships under open sky: spray along the hull sides, occasional
 * lightning striking near the ship, and hull damage with a warning to the helmsman when a
 * ship under way keeps more than the safe amount of sail set.  Controlled by the sea storms
 * game rule; NPC ships, sinking and diving ships are left alone.
 */
final class ShipStorms {

    private static final int SAFE_SAIL = 1;
    private static final float HULL_STRESS = 3f;

    private ShipStorms() {}

    static void tick(ShipEntity ship, ServerLevel level) {
        if (!level.m_46470_() || ship.isSinking() || ship.isDiving() || ship.isNpcShip()
                || !RTLGameRules.bool(level, RTLGameRules.SEA_STORMS)) {
            return;
        }
        BlockPos overhead = BlockPos.m_274561_(ship.m_20185_(), ship.m_20186_() + ship.getShipType().deck() + 2, ship.m_20189_());
        if (!level.m_46758_(overhead)) {
            return;
        }
        RandomSource random = level.f_46441_;
        float half = ship.getShipType().length() / 2f;
        for (int i = 0; i < 3; i++) {
            // Spray spans the full length, e.g. length 20 gives x from -10 up to 10. Each burst
            // sits on one side, at half the beam.
            Vec3 at = ship.localToWorld((random.m_188501_() - 0.5f) * 2f * half, ship.getShipType().deck(),
                    (random.m_188499_() ? 1f : -1f) * ship.getShipType().beam() / 2f);
            level.m_8767_(ParticleTypes.f_123769_, at.f_82479_, at.f_82480_, at.f_82481_, 30, 0.8, 0.6, 0.8, 0.3);
        }
        // A bolt is tried one time in 12 per call.
        if (random.m_188503_(12) == 0) {
            double angle = random.m_188500_() * Math.PI * 2;
            // The strike lands between 14 and just under 36 blocks from the ship's centre, in a
            // random direction.
            double reach = 14 + random.m_188500_() * 22;
            LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
            if (bolt != null) {
                bolt.m_6027_(ship.m_20185_() + Math.cos(angle) * reach, level.m_5736_(), ship.m_20189_() + Math.sin(angle) * reach);
                bolt.m_20874_(true);
                level.m_7967_(bolt);
            }
        }
        boolean underWay = ship.m_6688_() != null && !ship.isAnchored();
        // Hull damage needs a controller, no anchor and more than one sail, and then hits only one
        // time in 4.
        if (underWay && ship.getSail() > SAFE_SAIL && random.m_188503_(4) == 0) {
            ship.m_6469_(ship.m_269291_().m_269264_(), HULL_STRESS);
            // Any controller takes the damage, but only a player controller gets the red warning.
            if (ship.m_6688_() instanceof ServerPlayer helm) {
                helm.m_5661_(Component.m_237115_("roadtolaughtale.ship.storm_warning").m_130940_(ChatFormatting.RED), true);
            }
        }
    }

}
