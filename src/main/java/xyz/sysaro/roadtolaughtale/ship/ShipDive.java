package xyz.sysaro.roadtolaughtale.ship;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.campaign.Campaign;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.world.FishmanRealm;
import xyz.sysaro.roadtolaughtale.world.RedLine;
import xyz.sysaro.roadtolaughtale.world.SkyRealm;

/**
 * La plongée des navires : vers l'île des Hommes-poissons, ou sous la Red Line près de sa porte. Pendant la plongée,
 * une bulle autour du bateau fait respirer tout le monde.
 */
public final class ShipDive {

    /** Passé cette profondeur sous le niveau de la mer, le navire descend chez les Hommes-poissons. */
    private static final int TRANSFER_DEPTH = 26;
    /** Rayon autour de la porte de la Red Line dans lequel on peut plonger. */
    private static final double GATE_RANGE = 90.0;

    /** Il faut encore de l'eau à cette profondeur sous le niveau de la mer pour plonger. */
    private static final int MIN_DEPTH = 10;

    /** La bulle autour du bateau, en blocs. */
    private static final double BUBBLE = 26.0;

    private ShipDive() {
    }

    private static double distanceToIsland(ShipEntity ship) {
        return FishmanRealm.diveDistance(ship);
    }

    /** À portée de plongée de l'île des Hommes-poissons. */
    private static boolean nearFishman(ShipEntity ship) {
        // A negative distance never counts as in range. Up to 70 blocks is.
        double d = distanceToIsland(ship);
        return d >= 0 && d <= 70.0;
    }

    /** Près de la porte de la Red Line, dans l'Overworld. */
    private static boolean nearGate(ShipEntity ship) {
        return ship.m_9236_().m_46472_().equals(Level.f_46428_)
                && RedLine.nearGate(ship.m_20185_(), ship.m_20189_(), GATE_RANGE);
    }

    /** Le navire est enduit : créatif, campagne désactivée, ou enduit dans la campagne. */
    private static boolean coated(ServerPlayer player) {
        // Any one condition is enough. Creative mode or a disabled campaign skip the coating
        // requirement.
        return player.m_150110_().f_35937_ || !Campaign.enabled() || Campaign.coated(player);
    }

    /**
     * Y a-t-il encore de l'eau {@link #MIN_DEPTH} blocs sous le niveau de la mer ?
     */
    private static boolean deepEnough(ShipEntity ship) {
        // Samples one block straight below the ship at sea level minus 10, e.g. y=53 when sea
        // level is 63.
        BlockPos floor = BlockPos.m_274561_(ship.m_20185_(), ship.m_9236_().m_5736_() - MIN_DEPTH, ship.m_20189_());
        return ship.m_9236_().m_6425_(floor).m_205070_(FluidTags.f_13131_);
    }

    /**
     * Le bouton d'ancre : passage du ciel, remontée, ou début de plongée.
     *
     * @return vrai si le bouton a produit un effet.
     */
    static boolean onAnchor(ShipEntity ship, ServerPlayer player) {
        // Sky handling comes first, so the anchor button in the sky never starts or ends a dive.
        if (SkyRealm.atCloudEnd(ship)) {
            return SkyRealm.drop(ship);
        }
        if (SkyRealm.launch(ship, player)) {
            return true;
        }
        // Surfacing is checked before any range test, so a diving ship can always come up,
        // wherever it is.
        if (ship.isDiving()) {
            ship.setDiving(false);
            ship.m_5496_(SoundEvents.f_11794_, 1.5F, 0.6F);
            ship.m_5496_(SoundEvents.f_11775_, 2.0F, 0.8F);
            tell(ship, "roadtolaughtale.ship.dive_up", ChatFormatting.AQUA);
            return true;
        }
        boolean gate = nearGate(ship);
        // The gate wins when both apply, so a dive is never both a gate dive and a Fishman dive.
        boolean fishman = !gate && nearFishman(ship);
        if (!gate && !fishman) {
            // Déjà chez les Hommes-poissons : l'ancre suffit pour replonger.
            if (FishmanRealm.is(ship.m_9236_())) {
                ship.setDiving(true);
                ship.setSail(0);
                tell(ship, "roadtolaughtale.ship.dive_start", ChatFormatting.AQUA);
                return true;
            }
            return false;
        }
        if (!coated(player)) {
            player.m_5661_(Component.m_237115_("roadtolaughtale.ship.dive_need_coating")
                    .m_130940_(ChatFormatting.YELLOW), true);
            return false;
        }
        if (!deepEnough(ship)) {
            player.m_5661_(Component.m_237115_("roadtolaughtale.ship.dive_shallow")
                    .m_130940_(ChatFormatting.YELLOW), true);
            return false;
        }
        ship.setDiving(true);
        ship.setSail(0);
        ship.m_5496_(SoundEvents.f_11745_, 1.5F, 0.6F);
        ship.m_5496_(SoundEvents.f_11777_, 2.0F, 0.7F);
        tell(ship, gate ? "roadtolaughtale.ship.dive_start_gate" : "roadtolaughtale.ship.dive_start",
                ChatFormatting.AQUA);
        // Only players riding the ship get the campaign fact and the cinematic. Others in the
        // bubble only get the chat message.
        for (Entity passenger : ship.m_20197_()) {
            if (passenger instanceof ServerPlayer sailor) {
                if (fishman) {
                    Campaign.onFact(sailor, "ship_dived");
                }
                if (Cinematics.enabled(sailor.m_9236_())) {
                    // A failing cinematic is logged and ignored, so the dive still counts as
                    // started.
                    try {
                        Cinematics.play(sailor,
                                RoadToLaughTale.id(gate ? "red_line_dive" : "fishman_dive"),
                                null, 0F, null, true);
                    } catch (RuntimeException e) {
                        RoadToLaughTale.LOGGER.debug("Cinematique de plongee impossible a jouer.", e);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Un tour de plongée. Hors plongée, rappelle régulièrement au barreur qu'il peut plonger.
     *
     * @return vrai quand le navire est arrivé.
     */
    static boolean tick(ShipEntity ship, ServerLevel level, boolean arrived) {
        if (!ship.isDiving()) {
            // Every 60 ticks (3 s), only for a player at the helm of an unanchored, coated ship.
            if (ship.f_19797_ % 60 == 0 && ship.m_6688_() instanceof ServerPlayer helm
                    && !ship.isAnchored() && coated(helm)) {
                double d = distanceToIsland(ship);
                boolean trench = d >= 0 && d <= 70.0;
                if (trench || nearGate(ship)) {
                    helm.m_5661_(Component.m_237110_(
                            trench ? "roadtolaughtale.ship.dive_hint" : "roadtolaughtale.ship.dive_hint_gate",
                            Component.m_237117_("key.roadtolaughtale.anchor")).m_130940_(ChatFormatting.AQUA), true);
                }
            }
            return false;
        }
        // La bulle fait respirer tout le monde autour du bateau.
        AABB bubble = ship.m_20191_().m_82400_(BUBBLE);
        for (ServerPlayer player : level.m_45976_(ServerPlayer.class, bubble)) {
            if (!FishmanRealm.is(level)) {
                // Refreshed every tick for 60 ticks, so the effect lasts up to 3 s after a player
                // leaves the bubble or the dive ends. It is not applied inside the Fishman realm.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19592_, 60, 0, true, false, true));
            }
            // Air is refilled to the maximum every tick while inside the bubble.
            player.m_20301_(player.m_6062_());
        }
        // Des bulles autour de la coque, pour voir le bateau plonger.
        Vec3 center = ship.m_20182_().m_82520_(0, ship.getShipType().deck(), 0);
        double r = ship.getShipType().length() * 0.6D;
        for (int i = 0; i < 14; i++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2;
            // h spans -0.3r to 0.7r, and w keeps each point on a sphere of radius r, biased
            // upward. For a ship of length 20, r is 12 and h ranges from -3.6 to 8.4.
            double h = (level.f_46441_.m_188500_() - 0.3D) * r;
            double w = Math.sqrt(Math.max(0, r * r - h * h));
            level.m_8767_(ParticleTypes.f_123795_,
                    center.f_82479_ + Math.cos(a) * w, center.f_82480_ + h, center.f_82481_ + Math.sin(a) * w,
                    1, 0.1D, 0.1D, 0.1D, 0.02D);
        }
        // "Still" means the Y value moved less than 0.05 since the previous tick. diveChecks must
        // also reach 4 before stillness can count.
        boolean still = Math.abs(ship.m_20186_() - ship.diveLastY) < 0.05D;
        ship.diveLastY = ship.m_20186_();
        ship.diveChecks++;
        if (nearFishman(ship) && (ship.m_20186_() < level.m_5736_() - TRANSFER_DEPTH
                || (still && ship.diveChecks >= 4)) && FishmanRealm.descend(ship)) {
            return false; // le bateau change de monde
        }
        // Le navire ne descend plus : il est arrivé.
        if (!arrived && still && ship.diveChecks >= 4) {
            level.m_6263_(null, ship.m_20185_(), ship.m_20186_(), ship.m_20189_(),
                    SoundEvents.f_11767_, SoundSource.NEUTRAL, 2.0F, 0.8F);
            tell(ship, FishmanRealm.is(level) ? "roadtolaughtale.ship.dive_arrived"
                    : "roadtolaughtale.ship.dive_arrived_gate", ChatFormatting.GOLD);
            return true;
        }
        return arrived;
    }

    private static void tell(ShipEntity ship, String key, ChatFormatting color) {
        if (!(ship.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Same 26-block radius as the breathing bubble.
        for (ServerPlayer player : level.m_45976_(ServerPlayer.class, ship.m_20191_().m_82400_(BUBBLE))) {
            player.m_213846_(Component.m_237110_(key, Component.m_237117_("key.roadtolaughtale.anchor"))
                    .m_130940_(color));
        }
    }
}
