package xyz.sysaro.roadtolaughtale.ship;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.life.Crew;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;

@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class CrewBoats {

    public static final String TAG_CREW_BOAT = "RoadToLaughTaleCrewBoat";
    private static final double ROW_SPEED = 0.32;

    private CrewBoats() {}

    /**
     * Returns true when this method took charge of the crewmate this tick. It returns false after
     * disembarking or when no case applies.
     */
    public static boolean handlePlayerCrew(ServerLevel level, TownsfolkEntity npc, Player owner) {
        // Le joueur est sur son navire : l'équipier monte à bord s'il est à portée.
        if (owner.m_20202_() instanceof ShipEntity ship) {
            if (npc.m_20202_() == ship) return true;
            // À moins de 64 blocs, une fois par seconde.
            if (npc.m_20280_(owner) < 64 * 64 && npc.f_19797_ % 20 == 0) {
                // Any temporary boat is discarded first so it is not left floating. Clearing the
                // threat and stopping navigation keeps the crewmate from pathing away after
                // mounting.
                leaveTemporaryBoat(npc);
                npc.setThreat(null);
                npc.m_21573_().m_26573_();
                npc.m_20329_(ship);
                return true;
            }
        }
        // Barque du joueur avec une place libre, à moins de 20 blocs : il y monte.
        if (owner.m_20202_() instanceof Boat boat
                && npc.m_20202_() != boat && boat.m_20197_().size() < 2
                && npc.m_20280_(owner) < 20 * 20) {
            leaveTemporaryBoat(npc);
            npc.setThreat(null);
            npc.m_21573_().m_26573_();
            npc.m_20329_(boat);
            return true;
        }
        if (npc.m_20202_() instanceof Boat myBoat) {
            Vec3 target = owner.m_20182_();
            boolean ownerOnLand = !owner.m_20069_()
                    && !(owner.m_20202_() instanceof Boat)
                    && !(owner.m_20202_() instanceof ShipEntity);
            double distSq = npc.m_20280_(owner);
            // Le joueur est à terre tout près : débarquement.
            if (ownerOnLand && distSq < 7 * 7 && (!npc.m_20069_() || isOnShore(level, npc.m_20183_()))) {
                dismountAndCleanBoat(level, npc, myBoat);
                return false;
            }
            // Full speed 0.32 beyond 15 blocks, otherwise 0.32 * 0.7 = 0.224.
            steerBoatTowards(level, npc, myBoat, target, distSq > 15 * 15 ? ROW_SPEED : ROW_SPEED * 0.7);
            return true;
        } else {
            // Dans l'eau sans barque : il embarque si le joueur est en mer, monté, ou à plus de 8 blocs.
            boolean inWater = npc.m_20069_() || level.m_6425_(npc.m_20183_()).m_205070_(FluidTags.f_13131_);
            if (inWater && (owner.m_20069_()
                    || owner.m_20202_() != null
                    || npc.m_20280_(owner) > 8 * 8)) {
                return embarkOrSpawnBoat(level, npc);
            }
            return false;
        }
    }

    /**
     * Fait descendre le passager et supprime la barque si elle est éphémère
     * (marquée {@link #TAG_CREW_BOAT}).
     */
    public static void dismountAndCleanBoat(ServerLevel level, LivingEntity rider, Boat boat) {
        rider.m_8127_();
        // Only boats tagged as temporary are removed; player boats are just left.
        if (boat.getPersistentData().m_128471_(TAG_CREW_BOAT)) {
            level.m_8767_(ParticleTypes.f_123769_, boat.m_20185_(), boat.m_20186_() + 0.2,
                    boat.m_20189_(), 8, 0.4, 0.2, 0.4, 0.05);
            level.m_5594_(null, boat.m_20183_(), SoundEvents.f_12630_,
                    SoundSource.NEUTRAL, 0.5F, 1.4F);
            boat.m_146870_();
        }
    }

    /** Si l'équipier est assis dans une barque éphémère, il en descend et elle disparaît. */
    private static void leaveTemporaryBoat(LivingEntity rider) {
        if (rider.m_20202_() instanceof Boat boat
                && boat.getPersistentData().m_128471_(TAG_CREW_BOAT)) {
            rider.m_8127_();
            boat.m_146870_();
        }
    }

    /** Monte dans une barque proche ayant une place libre, ou invoque une barque éphémère. */
    public static boolean embarkOrSpawnBoat(ServerLevel level, Mob mob) {
        // A mob already riding anything gets no new boat.
        if (mob.m_20159_()) return false;
        // Search box grows by 6 blocks horizontally and 3 vertically. The first boat with a free
        // seat is taken, whether it is temporary or not.
        AABB box = mob.m_20191_().m_82377_(6.0, 3.0, 6.0);
        for (Boat nearby : level.m_6443_(Boat.class, box,
                b -> b.m_20197_().size() < 2 && !b.m_213877_())) {
            mob.m_20329_(nearby);
            return true;
        }
        try {
            // Creation can fail. A null result or an exception returns false and is only logged at
            // debug level.
            Boat boat = EntityType.f_20552_.m_20615_(level);
            if (boat == null) return false;
            boat.m_7678_(mob.m_20185_(), mob.m_20186_() + 0.1, mob.m_20189_(), mob.m_146908_(), 0.0F);
            boat.m_28464_(Boat.Type.OAK);
            // This tag is what dismountAndCleanBoat and leaveTemporaryBoat use to remove the boat
            // later.
            boat.getPersistentData().m_128379_(TAG_CREW_BOAT, true);
            level.m_7967_(boat);
            mob.m_20329_(boat);
            level.m_5594_(null, mob.m_20183_(), SoundEvents.f_11707_,
                    SoundSource.NEUTRAL, 0.8F, 1.0F);
            return true;
        } catch (Exception e) {
            RoadToLaughTale.LOGGER.debug("Impossible d'invoquer une barque d'équipage : {}", e.getMessage());
            return false;
        }
    }

    /** Dirige la barque vers un point en pilotant directement son entité. */
    public static void steerBoatTowards(ServerLevel level, LivingEntity rider, Boat boat,
                                        Vec3 target, double speed) {
        double dx = target.f_82479_ - boat.m_20185_();
        double dz = target.f_82481_ - boat.m_20189_();
        double distHorizontal = Math.sqrt(dx * dx + dz * dz);
        // Within 1 block horizontally, each call halves the horizontal velocity instead of
        // steering.
        if (distHorizontal < 1.0) {
            // Arrivé : on amortit la vitesse horizontale.
            boat.m_20256_(boat.m_20184_().m_82542_(0.5, 1.0, 0.5));
            return;
        }
        // Cap vers le point (convention de lacet de Minecraft).
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        boat.m_146922_(yaw);
        rider.m_146922_(yaw);
        rider.m_5616_(yaw);
        rider.m_5618_(yaw);
        double rad = Math.toRadians(yaw);
        double vx = -Math.sin(rad) * speed;
        double vz = Math.cos(rad) * speed;
        // Vertical velocity is kept so floating and falling behave as before.
        double vy = boat.m_20184_().f_82480_;
        boat.m_20256_(new Vec3(vx, vy, vz));
        boat.f_19812_ = true;
        // World time drives the cadence, so every boat splashes on the same ticks.
        if (level.m_46467_() % 12 == 0) {
            // Cadence des coups de rames.
            level.m_5594_(null, boat.m_20183_(), SoundEvents.f_11707_,
                    SoundSource.NEUTRAL, 0.35F, 1.0F);
            level.m_8767_(ParticleTypes.f_123769_, boat.m_20185_() + vx,
                    boat.m_20186_() + 0.1, boat.m_20189_() + vz, 2, 0.2, 0.1, 0.2, 0.03);
        }
    }

    private static boolean isOnShore(ServerLevel level, BlockPos pos) {
        // A shore block has no water at the position and a solid block below it.
        return !level.m_6425_(pos).m_205070_(FluidTags.f_13131_)
                && level.m_8055_(pos.m_7495_()).m_280296_();
    }

    // ────────── Les PNJ ennemis prennent la barque ──────────

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Boat control runs on the server only.
        if (entity.m_9236_().m_5776_()) return;
        if (!(entity.m_9236_() instanceof ServerLevel level) || !(entity instanceof Mob mob) || !mob.m_6084_()) return;
        // Les membres de l'équipage du joueur ne sont pas gérés ici.
        if (mob instanceof TownsfolkEntity tf && Crew.member(tf))
            return;
        // Seuls les marins IA (équipages, raids, pirates, marines, habitants) s'embarquent.
        boolean isAiCrew = isAiCrewMember(mob);
        if (!isAiCrew)
            // sinon : nage normale
            return;
        // Déjà embarqué : piloter vers sa cible, puis débarquer quand elle est
        // à terre et à portée de marche.
        if (mob.m_20202_() instanceof Boat boat) {
            LivingEntity target = mob.m_5448_();
            if (target != null && target.m_6084_()) {
                double distSq = mob.m_20280_(target);
                boolean targetOnLand = !target.m_20069_()
                        && !(target.m_20202_() instanceof Boat)
                        && !(target.m_20202_() instanceof ShipEntity);
                // Enemies land within 6 blocks, while crewmates use 7.
                if (targetOnLand && distSq < 6 * 6
                        && (!mob.m_20069_() || isOnShore(level, mob.m_20183_()))) {
                    dismountAndCleanBoat(level, mob, boat);
                    return;
                }
                steerBoatTowards(level, mob, boat, target.m_20182_(),
                        distSq > 15 * 15 ? ROW_SPEED : ROW_SPEED * 0.75);
            } else if (mob.f_19797_ % 60 == 0 && !mob.m_20069_()) {
                // Cible perdue hors de l'eau : la barque n'a plus lieu d'être.
                dismountAndCleanBoat(level, mob, boat);
            }
            return;
        }
        // Dans l'eau avec une cible à plus de 5 blocs : prend une barque.
        if (mob.f_19797_ % 10 != 3) return;
        if (!mob.m_20069_()
                && !level.m_6425_(mob.m_20183_()).m_205070_(FluidTags.f_13131_)) return;
        LivingEntity target = mob.m_5448_();
        if (target != null && target.m_6084_() && mob.m_20280_(target) > 5 * 5) {
            embarkOrSpawnBoat(level, mob);
        }
    }

    /**
     * Vrai pour les mobs marqués équipage de navire ou raid, les types dont l'id
     * contient grunt, captain, brute ou marine, et les habitants.
     */
    private static boolean isAiCrewMember(Mob mob) {
        // Only the presence of these keys counts, not their values.
        if (mob.getPersistentData().m_128441_("RoadToLaughTaleShipCrew")
                || mob.getPersistentData().m_128441_("RoadToLaughTaleRaid")) {
            return true;
        }
        // A substring match on the full registry id from any namespace, so an id such as
        // "submarine" also matches "marine".
        var type = EntityType.m_20613_(mob.m_6095_()).toString();
        // Pirates et troupes marines → embarquent ; le reste nage normalement.
        return type.contains("grunt") || type.contains("captain")
                || type.contains("brute") || type.contains("marine")
                || mob instanceof TownsfolkEntity;
    }
}
