package xyz.sysaro.roadtolaughtale.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.news.Rivals;

/**
 * Sworn enemies and allies among the crews. Some pairs of crews are always
 * allied or always at war; every other pair gets a relation rolled from the
 * two crew names and the current week, so the diplomacy changes over time.
 *
 * <p>Near each player, a mob at war with the nearest mob of another crew
 * targets it; allies join each other's fights and never wound each other;
 * crews that stay apart drop each other and keep their distance. Nearby
 * players are told about it.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class CrewRelations {

    /** Horizontal scan radius around each player. */
    private static final double SCAN = 48.0;
    /** Maximum distance to the nearest mob of another crew. */
    private static final double REACH = 26.0;
    /** Ticks per diplomacy period (seven in-game days). */
    private static final long WEEK = 168_000L;
    /** Minimum ticks between two messages about the same pair. */
    private static final long TOLD_EVERY = 1_200L;

    /**
     * SAME is one band; APART means neither war nor alliance.
     */
    public enum Relation { SAME, WAR, ALLY, APART }

    /** Fixed alliances and wars, as sorted pairs. */
    private static final Set<String> ALLIES = new HashSet<>();
    /**
     * Keys come from pair(), so lookups work in either order.
     */
    private static final Set<String> WARS = new HashSet<>();
    /** The last times at which a relation was reported, by pair. */
    private static final Map<String, Long> TOLD = new HashMap<>();

    /**
     * Counts server ticks, so the scan runs once per 20.
     */
    private static int tickCounter;

    static {
        // -- alliances -------------------------------------------------------
        ally("big_mom", "beasts");
        // ALLIES is checked before WARS, so a pair listed in both would be allied.
        ally("straw_hats", "worst_generation");
        ally("straw_hats", "red_hair");

        // -- fixed rivalries -------------------------------------------------
        war("blackbeard", "red_hair");
        war("blackbeard", "worst_generation");
        war("blackbeard", "straw_hats");
        war("straw_hats", "big_mom");
        war("straw_hats", "beasts");
        war("worst_generation", "big_mom");
        war("worst_generation", "beasts");
        war("red_hair", "beasts");
        war("cross_guild", "blackbeard");
    }

    private CrewRelations() {
    }

    private static String pair(String a, String b) {
        // Sorted so both orders give one key: ("red_hair", "blackbeard") gives
        // "blackbeard|red_hair".
        return a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
    }

    private static void ally(String a, String b) {
        ALLIES.add(pair(a, b));
    }

    private static void war(String a, String b) {
        WARS.add(pair(a, b));
    }

    // ---------------------------------------------------------------------
    // Camps
    // ---------------------------------------------------------------------

    /** The identifier of a faction ({@link Legends.Crew#id()}), or {@code null}. */
    @Nullable
    public static String band(Entity entity) {
        // Players never belong to a band.
        if (entity instanceof Player)
            return null;
        CompoundTag data = entity.getPersistentData();
        // The rival tag wins over any flag or mini-boss tag.
        if (data.m_128441_("RoadToLaughTaleRival"))
            return "rival";
        String flag = data.m_128461_("RoadToLaughTaleFlag");
        if (!flag.isEmpty())
            return flag; // "pirates", "rival", ...
        String boss = data.m_128461_("RoadToLaughTaleMiniBoss");
        if (boss.isEmpty())
            return null;
        Legends.Crew crew = Legends.crewOf(boss);
        // A mini-boss without a known crew becomes its own band, "boss:<id>".
        return crew != null ? crew.id() : "boss:" + boss;
    }

    /** The Marine side is enemy to any pirate faction, all factions combined. */
    public static Relation relation(String a, String b, long time) {
        if (a.equals(b))
            return Relation.SAME;
        // Marine against any other band is war, even against a band in the fixed lists.
        if (a.equals("marine") || b.equals("marine"))
            return Relation.WAR; // the Navy is at war with any outlaw
        String key = pair(a, b);
        if (ALLIES.contains(key))
            return Relation.ALLY;
        if (WARS.contains(key))
            return Relation.WAR;
        // the unknown pairs: a politics, stable for one week.
        int roll = Math.floorMod((key + "@" + time / WEEK).hashCode(), 100);
        // Rolls 0-39 are war (40 %), 40-55 alliance (16 %), 56-99 apart (44 %).
        return roll < 40 ? Relation.WAR : (roll < 56 ? Relation.ALLY : Relation.APART);
    }

    /** The display name of a faction. */
    public static Component name(MinecraftServer server, String band) {
        // Drops the six-character "rival:" prefix to look up the rival.
        if (band.startsWith("rival:")) {
            Rivals.Rival rival = Rivals.byId(server, band.substring(6));
            return rival == null ? Component.m_237113_(band.substring(6)) : rival.name();
        }
        if (band.startsWith("boss:"))
            return Component.m_237115_("roadtolaughtale.boss." + band.substring(5));
        if (band.equals("pirates") || band.equals("rival"))
            return Component.m_237115_("roadtolaughtale.crews.band." + band);
        Legends.Crew crew = Legends.crew(band);
        return crew != null ? crew.name() : Component.m_237113_(band);
    }

    // ---------------------------------------------------------------------
    // The battlefield
    // ---------------------------------------------------------------------

    private static void tell(ServerLevel level, Vec3 at, String a, String b, Relation relation, long now) {
        String key = pair(a, b);
        Long last = TOLD.get(key);
        // A pair is reported at most once per 1,200 ticks. A stored time later than now, as after
        // a time change, lets the report through.
        if (last != null && now >= last && now - last < TOLD_EVERY)
            return;
        TOLD.put(key, now);
        String which = relation == Relation.WAR ? "war" : (relation == Relation.ALLY ? "ally" : "apart");
        for (ServerPlayer player : level.m_6907_()) {
            // Squared distance, so only players within 48 blocks hear it.
            if (player.m_20238_(at) < 48.0 * 48.0)
                player.m_213846_(Component.m_237110_("roadtolaughtale.crews." + which,
                        name(level.m_7654_(), a), name(level.m_7654_(), b))
                        .m_130940_(relation == Relation.WAR ? ChatFormatting.RED
                                : (relation == Relation.ALLY ? ChatFormatting.YELLOW : ChatFormatting.GRAY)));
        }
    }

    private static void around(ServerLevel level, ServerPlayer player, Set<UUID> seen, long now) {
        // The box reaches 48 blocks sideways and 28.8 up and down.
        AABB box = player.m_20191_().m_82377_(SCAN, SCAN * 0.6, SCAN);
        List<Mob> crews = level.m_6443_(Mob.class, box,
                m -> m.m_6084_() && !m.m_21525_() && band(m) != null);
        for (Mob mob : crews) {
            // seen is shared by all players in one pass, so a mob near two players acts once.
            if (!seen.add(mob.m_20148_()))
                continue; // a mob between two players: processed only once
            String myBand = band(mob);
            Mob nearest = null;
            // Distances are squared: REACH² is 676, so the foe must be within 26 blocks.
            double dist = REACH * REACH;
            for (Mob other : crews) {
                double d = other.m_20280_(mob);
                // Skips mobs of its own band and mobs more than 10 blocks higher or lower.
                if (other != mob && d < dist && Math.abs(other.m_20186_() - mob.m_20186_()) < 10
                        && !myBand.equals(band(other))) {
                    dist = d;
                    nearest = other;
                }
            }
            if (nearest == null)
                continue;
            String theirBand = band(nearest);
            Relation relation = relation(myBand, theirBand, now);
            LivingEntity target = mob.m_5448_();
            boolean engaged = target != null && target.m_6084_();
            switch (relation) {
                case WAR -> {
                    // An idle mob attacks the enemy; one fighting a farther player
                    // switches to the enemy half of the time.
                    boolean onPlayer = target instanceof Player;
                    // Retargets when idle, or, with a coin flip, when fighting a player who is
                    // farther away than the enemy.
                    if (!engaged || (onPlayer && mob.m_20280_(target) > dist
                            && level.f_46441_.m_188499_())) {
                        mob.m_6710_(nearest);
                        tell(level, mob.m_20182_(), myBand, theirBand, relation, now);
                    }
                }
                case ALLY -> {
                    LivingEntity theirTarget = nearest.m_5448_();
                    // drop a target of a crew this one is not at war with.
                    if (engaged && band(target) != null && relation(myBand, band(target), now) != Relation.WAR)
                        mob.m_6710_(null);
                    // an idle mob joins its ally's fight, unless against its own crew.
                    if (!engaged && theirTarget != null && theirTarget.m_6084_()
                            && !(theirTarget instanceof Mob m && myBand.equals(band(m)))) {
                        mob.m_6710_(theirTarget);
                        tell(level, mob.m_20182_(), myBand, theirBand, relation, now);
                    }
                }
                default -> {
                    // crews apart: stop fighting each other and keep their distance.
                    if (target == nearest || (engaged && band(target) != null
                            && relation(myBand, band(target), now) == Relation.APART)) {
                        mob.m_6710_(null);
                        engaged = false;
                    }
                    // Squared distance: only backs off when the other crew is within 10 blocks.
                    if (!engaged && dist < 100) {
                        Vec3 away = mob.m_20182_().m_82546_(nearest.m_20182_());
                        // Skips normalising a near-zero vector when the two mobs stand on the same
                        // spot.
                        if (away.m_82556_() > 1.0E-3) {
                            // Aims 14 blocks directly away, at the mob's own height.
                            away = away.m_82541_().m_82490_(14);
                            mob.m_21573_().m_26519_(mob.m_20185_() + away.f_82479_, mob.m_20186_(),
                                    mob.m_20189_() + away.f_82481_, 1.0);
                        }
                        tell(level, mob.m_20182_(), myBand, theirBand, relation, now);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null)
            return;
        // Runs on counter values 9, 29, 49 and so on: once per second at 20 ticks per second.
        if (++tickCounter % 20 != 9)
            return;
        // Fresh each pass, so every mob can act again on the next run.
        Set<UUID> seen = new HashSet<>();
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            ServerLevel level = player.m_284548_();
            if (player.m_5833_() || !RTLGameRules.bool(level, RTLGameRules.FACTION_WAR))
                continue;
            try {
                // An error near one player is logged and the other players are still scanned.
                around(level, player, seen, level.m_46467_());
            } catch (RuntimeException exception) {
                RoadToLaughTale.LOGGER.error("Equipages entre eux : erreur", exception);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Ally arms: allies never wound each other
    // ---------------------------------------------------------------------

    /**
     * An attack by a crew mob on a mob of its own crew or of an allied crew
     * is cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        // Client-side events are never cancelled here.
        if (victim.m_9236_().f_46443_)
            return;
        // Only mob attackers, taken from m_7639_, are considered, and self-damage is left alone.
        if (!(event.getSource().m_7639_() instanceof Mob attacker) || attacker == victim)
            return;
        String mine = band(attacker);
        if (mine == null)
            return;
        String theirs = band(victim);
        if (theirs == null)
            return;
        // Uses the victim's level time, so the weekly roll matches the one the scan uses.
        Relation relation = relation(mine, theirs, victim.m_9236_().m_46467_());
        // same crew or allies: no harm done.
        if (relation == Relation.SAME || relation == Relation.ALLY)
            event.setCanceled(true);
    }

}
