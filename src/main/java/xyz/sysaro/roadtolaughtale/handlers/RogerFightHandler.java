package xyz.sysaro.roadtolaughtale.handlers;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import xyz.sysaro.roadtolaughtale.cinematic.CinematicHooks;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.data.LaughTaleData;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.entities.GolDRogerEntity;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.quests.RTLQuestHooks;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.story.Voices;
import xyz.sysaro.roadtolaughtale.world.LaughTale;

/**
 * The boss fight lifecycle. The expedition record holds Roger's UUID; a boss
 * counts for an expedition only if it is tagged with that expedition's id.
 *
 * Defeat: quests, progress and notices are handled here, with the defeated
 * expedition in hand.
 */
public class RogerFightHandler {

    private static final double ARENA_RADIUS = 40;
    private static final double SEARCH_RADIUS = 160;
    /** How long Roger may be unfindable in *loaded* chunks before the
     *  expedition's record of him is cleared. */
    private static final long CONFIRM_GONE_TICKS = 20L * 5;
    /** Last resort: a chunk that never loads is never actually checked, so a
     *  genuinely lost Roger must not wedge the expedition forever. */
    private static final long FORCE_RESET_TICKS = 20L * 60 * 10;
    private static final String TAG_EXPEDITION = "RoadToLaughTaleExpedition";

    // ---- fight state -----------------------------------------------------------

    public static boolean isRogerAlive(ServerLevel level, LaughTaleData.Expedition exp) {
        LaughTaleData data = LaughTaleData.get(level.m_7654_());
        if (exp.rogerId != null) {
            Entity entity = level.m_8791_(exp.rogerId);
            if (entity instanceof LivingEntity living && living.m_6084_()) {
                trackBoss(data, exp, living);
                return true;
            }
        }
        // Id unknown or stale: a Roger tagged with this expedition but a different
        // UUID means the saved record is out of date — adopt the live one.
        BlockPos tomb = LaughTale.tombPos(exp.index);
        AABB box = new AABB(tomb).m_82377_(SEARCH_RADIUS, level.m_141928_(), SEARCH_RADIUS);
        for (LivingEntity living : level.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_)) {
            // The expedition tag decides whether this boss belongs here, not the UUID, so a
            // replacement boss with a new UUID is still adopted.
            if (exp.id.equals(expeditionOf(living))) {
                trackBoss(data, exp, living);
                return true;
            }
        }
        // Not found. Only an awakened boss is tracked, and only once we're sure
        // it's really gone rather than unloaded is the record cleared — until
        // then the record keeps its rogerId, so the live Roger is re-adopted
        // the moment his chunk returns.
        if (!exp.rogerAwakened) {
            return false;
        }
        // With no recorded position, only the tomb area has to be loaded to confirm absence.
        BlockPos lastPos = exp.rogerLastPos != null ? exp.rogerLastPos : tomb;
        boolean areaLoaded = entitiesLoadedAround(level, lastPos) && entitiesLoadedAround(level, tomb);
        long now = level.m_46467_();
        // -1 means Roger was seen on the last check. A start later than now means game time went
        // backwards, so the clock restarts instead of yielding a negative gap.
        if (exp.rogerMissingSince < 0 || exp.rogerMissingSince > now) {
            exp.rogerMissingSince = now; // gameTime reset / first observation
        }
        long gone = now - exp.rogerMissingSince;
        // Absence is only trusted once the chunks around both the last position and the tomb tick
        // entities: 5 s (100 ticks) missing then clears the record. After 10 min (12000 ticks) it
        // clears anyway, loaded or not.
        if ((areaLoaded && gone >= CONFIRM_GONE_TICKS) || gone >= FORCE_RESET_TICKS) {
            data.clearRoger(exp);
            return false;
        }
        // While unconfirmed, the fight still counts as running, so callers treat Roger as present.
        return true; // Roger might only be unloaded — keep state
    }

    /** Whether entities are ticking in the 3x3 chunks around the given position. */
    private static boolean entitiesLoadedAround(ServerLevel level, BlockPos pos) {
        ChunkPos center = new ChunkPos(pos);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // A single non-ticking chunk of the nine is enough to report the area as not
                // loaded.
                if (!level.m_143319_(ChunkPos.m_45589_(center.f_45578_ + dx, center.f_45579_ + dz))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Keeps the saved record pointed at the real boss (adoption, movement). */
    public static void trackBoss(LaughTaleData data, LaughTaleData.Expedition exp, LivingEntity boss) {
        boolean dirty = false;
        // Adoption also sets the awakened flag, so a boss found only by its tag is tracked from
        // then on.
        if (!boss.m_20148_().equals(exp.rogerId) || !exp.rogerAwakened) {
            exp.rogerId = boss.m_20148_();
            exp.rogerAwakened = true;
            dirty = true;
        }
        BlockPos pos = boss.m_20183_();
        // Movement is recorded only beyond a squared distance of 64 (8 blocks), so ordinary
        // walking does not mark the data dirty on every check.
        if (exp.rogerLastPos == null || exp.rogerLastPos.m_123331_(pos) > 64) {
            exp.rogerLastPos = pos;
            dirty = true;
        }
        // Each sighting ends any missing period. This alone does not mark the data dirty.
        exp.rogerMissingSince = -1;
        if (dirty) {
            data.m_77762_();
        }
    }

    public static void awaken(ServerLevel level, BlockPos rioPos, ServerPlayer player, LaughTaleData.Expedition exp) {
        EntityType<?> type = RTLConfig.rogerEntity();
        Entity entity = type.m_20615_(level);
        if (entity == null) {
            return;
        }
        // Start 6 blocks along +Z from the rio position, then settle onto a floor below it.
        BlockPos spawn = findFloor(level, rioPos.m_7918_(0, 0, 6));
        // Yaw is the player's turned by 180 degrees.
        entity.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, player.m_146908_() + 180.0F, 0.0F);
        entity.m_6593_(Component.m_237115_("entity.roadtolaughtale.gol_d_roger")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        entity.m_20340_(true);
        // The tag goes either on the entity or in its persistent data. expeditionOf reads the same
        // two places, so both must stay in step.
        if (entity instanceof GolDRogerEntity gdr) {
            gdr.setExpedition(exp.id);
            gdr.startAwakening();
        } else {
            // A configured non-Roger entity carries the expedition tag in its
            // persistent data instead.
            entity.getPersistentData().m_128362_(TAG_EXPEDITION, exp.id);
        }
        if (entity instanceof Mob mob) {
            mob.m_6518_(level, level.m_6436_(spawn), MobSpawnType.EVENT, null, null);
            mob.m_21530_();
        }
        // If the level refuses the entity, nothing is recorded, so the expedition never points at
        // a boss that was not added.
        if (!level.m_7967_(entity)) {
            return;
        }
        if (player.m_20194_() != null) {
            LaughTaleData.get(player.m_20194_()).markRogerAwakened(exp, entity.m_20148_(), spawn);
        }
        awakenEffects(level, spawn, !(entity instanceof GolDRogerEntity));
        CinematicHooks.onRogerAwaken(level, entity, spawn);
        for (ServerPlayer nearby : level.m_45976_(ServerPlayer.class, entity.m_20191_().m_82400_(40))) {
            nearby.m_6330_(RTLSounds.ROGER_MUSIC.get(), SoundSource.MUSIC, 0.7F, 1.0F);
        }
        Voices.playSequenceAround(player, 48, VoiceLine.TOMB_ENTER, VoiceLine.ROGER_AWAKEN);
    }

    private static void awakenEffects(ServerLevel level, BlockPos spawn, boolean withHaki) {
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt != null) {
            bolt.m_20219_(Vec3.m_82539_(spawn));
            bolt.m_20874_(true);
            level.m_7967_(bolt);
        }
        double x = spawn.m_123341_() + 0.5;
        double z = spawn.m_123343_() + 0.5;
        for (int y = 0; y < 12; y++) {
            level.m_8767_(ParticleTypes.f_123745_, x, spawn.m_123342_() + y * 0.75, z, 6, 0.35, 0.2, 0.35, 0.02);
            level.m_8767_(ParticleTypes.f_123755_, x, spawn.m_123342_() + y * 0.75, z, 2, 0.4, 0.2, 0.4, 0.01);
        }
        level.m_5594_(null, spawn, RTLSounds.ROGER_STEP.get(), SoundSource.HOSTILE, 3.0F, 0.6F);
        // Only entities other than GolDRogerEntity get the haki rings here.
        if (withHaki) {
            Vec3 center = new Vec3(x, spawn.m_123342_() + 0.2, z);
            for (int ring = 1; ring <= 3; ring++) {
                GolDRogerEntity.hakiRing(level, center, ring * 3.0, 28);
            }
        }
    }

    // ---- defeat ----------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Only server-side deaths are handled.
        if (dead.m_20194_() == null || dead.m_9236_().f_46443_) {
            return;
        }
        UUID expId = expeditionOf(dead);
        if (dead instanceof GolDRogerEntity gdr) {
            // A defeat that is not final gives no progress and no notices.
            if (!gdr.onDefeated()) {
                return; // the defeat was not final
            }
        } else if (expId != null) {
            // Non-Roger boss: play the defeat line here
            Voices.playAround(dead, VoiceLine.ROGER_DEFEAT, 48);
        } else {
            return; // egy szimpla mob
        }
        // Priority LOWEST means this runs after the listeners at higher priorities.
        LaughTaleData.Expedition exp = LaughTaleData.get(dead.m_20194_()).byId(expId);
        finish(dead, exp, event.getSource());
    }

    private static void finish(LivingEntity boss, @Nullable LaughTaleData.Expedition exp, DamageSource source) {
        MinecraftServer server = boss.m_20194_();
        if (server == null || !(boss.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The death particles show even when the boss belongs to no known expedition.
        level.m_8767_(ParticleTypes.f_123810_, boss.m_20185_(), boss.m_20186_() + 1, boss.m_20189_(), 120, 2, 2, 2, 0.25);
        if (exp == null) {
            return;
        }
        // Read before marking, so the server-wide notice goes out only on the first defeat of an
        // expedition. Nearby players get progress and messages on every final defeat.
        boolean first = !exp.rogerDefeated;
        LaughTaleData.get(server).markRogerDefeated(exp);
        for (ServerPlayer nearby : level.m_45976_(ServerPlayer.class, boss.m_20191_().m_82400_(40))) {
            PoneglyphProgress.setDefeatedRoger(nearby, true);
            RTLQuestHooks.onRogerDefeated(nearby);
            nearby.m_213846_(Component.m_237115_("roadtolaughtale.message.roger_defeated")
                    .m_130940_(ChatFormatting.GOLD));
            nearby.m_213846_(Component.m_237115_("roadtolaughtale.message.read_rio_again")
                    .m_130940_(ChatFormatting.YELLOW));
        }
        if (first) {
            server.m_6846_().m_240416_(Component.m_237110_(
                            "roadtolaughtale.message.roger_fell", crewName(exp, source))
                    .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD), false);
        }
    }

    private static String crewName(@Nullable LaughTaleData.Expedition exp, DamageSource source) {
        if (exp != null && !exp.crewName.isEmpty()) {
            return exp.crewName;
        }
        // Without a crew name the killer's name is used, and "?" when there is no killer.
        return source.m_7639_() != null ? source.m_7639_().m_7755_().getString() : "?";
    }

    @Nullable
    private static UUID expeditionOf(LivingEntity entity) {
        if (entity instanceof GolDRogerEntity gdr) {
            return gdr.getExpeditionId();
        }
        // Untagged entities yield null, which onLivingDeath treats as an ordinary mob.
        return entity.getPersistentData().m_128403_(TAG_EXPEDITION) ? entity.getPersistentData().m_128342_(TAG_EXPEDITION) : null;
    }

    private static BlockPos findFloor(ServerLevel level, BlockPos from) {
        BlockPos.MutableBlockPos pos = from.m_122032_();
        // Scans down at most 24 blocks and stops one above the minimum build height. If no floor
        // is found, the unchanged starting position is used.
        for (int i = 0; i < 24 && pos.m_123342_() > level.m_141937_() + 1; i++) {
            if (level.m_8055_(pos.m_7495_()).m_280296_() && level.m_8055_(pos).m_60795_()) {
                return pos.m_7949_();
            }
            pos.m_122184_(0, -1, 0);
        }
        return from;
    }
}
