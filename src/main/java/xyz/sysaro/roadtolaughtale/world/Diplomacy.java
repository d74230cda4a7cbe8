package xyz.sysaro.roadtolaughtale.world;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.news.NewsEvent;
import xyz.sysaro.roadtolaughtale.news.WorldEventLog;

/**
 * Per-player, per-Crew DIPLOMACY. A crew has a CONTINUOUS standing with each captain; an ALLIANCE is a separate flag that
 * can be lost again. Once allied, striking a crew member directly is a *betrayal*: the alliance breaks, standing crashes to
 * its floor, and the whole world is told.
 *
 * Storage lives under Forge's {@code PlayerPersisted} NBT so it survives death.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class Diplomacy
{
    private static final String TAG = "RoadToLaughTaleDiplomacy";

    /** Standing range: -100 (sworn enemy) … 0 (neutral) … 100. */
    public static final int MIN = -100;
    public static final int MAX = 100;
    /** Standing threshold for an alliance. */
    public static final int ALLY_AT = 30;
    /** Standing threshold for hostility. */
    public static final int HOSTILE_AT = -20;

    private Diplomacy() {}

    /** This player's standing with this crew. Mutable through the returned tag. */
    private static CompoundTag data(final Player player, final String crewId)
    {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(TAG).m_128469_(crewId);
    }

    /**
     * Puts every level back up the chain. A crew tag that did not exist yet is only attached to
     * the player data this way, so every writer must call this after changing the tag from data().
     */
    private static void save(final Player player, final String crewId, final CompoundTag one)
    {
        final CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        final CompoundTag all = persisted.m_128469_(TAG);
        all.m_128365_(crewId, one);
        persisted.m_128365_(TAG, all);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    /**
     * A crew never dealt with reads as standing 0 (neutral) and not allied.
     */
    public static int standing(final Player player, final String crewId) { return data(player, crewId).m_128451_("Standing"); }

    public static boolean allied(final Player player, final String crewId) { return data(player, crewId).m_128471_("Ally"); }

    /** Has this player made a sworn enemy of this crew by raising their hand against it as an ally? */
    public static boolean betrayed(final Player player, final String crewId)
    {
        return data(player, crewId).m_128471_("Betrayed");
    }

    /** Move standing with this crew by {@code delta} (clamped). Returns the new standing. */
    public static int shift(final Player player, final String crewId, final int delta)
    {
        final CompoundTag one = data(player, crewId);
        // Clamps the result to MIN..MAX. For example, 90 + 25 gives 100.
        final int next = Math.max(MIN, Math.min(MAX, one.m_128451_("Standing") + delta));
        one.m_128405_("Standing", next);
        save(player, crewId, one);
        return next;
    }

    /** Grant alliance, lifting standing to at least 50, and tell the world. */
    public static void ally(final ServerPlayer player, final Legends.Crew crew)
    {
        final CompoundTag one = data(player, crew.id());
        one.m_128379_("Ally", true);
        // Lifts standing to at least 50, well above ALLY_AT. A higher standing is kept.
        one.m_128405_("Standing", Math.max(one.m_128451_("Standing"), 50));
        save(player, crew.id(), one);
        WorldEventLog.post(player.f_8924_, NewsEvent.custom(
            Component.m_237110_("roadtolaughtale.diplomacy.news.ally.h", player.m_7755_(), crew.name()),
            Component.m_237110_("roadtolaughtale.diplomacy.news.ally.b", player.m_7755_(), crew.name()), 60));
    }

    /** THE BETRAYAL: an ally is struck. Standing craters, the alliance breaks, and the world is told. */
    public static void betray(final ServerPlayer player, final Legends.Crew crew)
    {
        final CompoundTag one = data(player, crew.id());
        // Only a standing alliance can be betrayed. Otherwise this does nothing, so no flag or
        // news is posted twice.
        if (!one.m_128471_("Ally")) return;
        one.m_128379_("Ally", false);
        one.m_128379_("Betrayed", true);
        one.m_128405_("Standing", MIN);
        save(player, crew.id(), one);

        player.m_213846_(
            Component.m_237110_("roadtolaughtale.diplomacy.betrayed", crew.name()).m_130940_(ChatFormatting.DARK_RED));
        WorldEventLog.post(player.f_8924_, NewsEvent.custom(
            Component.m_237110_("roadtolaughtale.diplomacy.news.betray.h", player.m_7755_(), crew.name()),
            Component.m_237110_("roadtolaughtale.diplomacy.news.betray.b", player.m_7755_(), crew.name()), 75));
    }

    /** The Crew an entity belongs to — by its crew flag, or else its mini-boss's crew. */
    @Nullable
    public static Legends.Crew crewOf(final Entity entity)
    {
        final CompoundTag data = entity.getPersistentData();
        final String flag = data.m_128461_("RoadToLaughTaleFlag");
        // The crew flag wins over the mini-boss link when both are set.
        if (!flag.isEmpty()) return Legends.crew(flag);
        final String boss = data.m_128461_("RoadToLaughTaleMiniBoss");
        return boss.isEmpty() ? null : Legends.crewOf(boss);
    }

    /** True if {@code captain}'s crew should spare {@code target}: the target is a player allied with that crew. */
    public static boolean spared(final Entity captain, final LivingEntity target)
    {
        // Only players can be spared. Other mobs always fall through to false.
        if (!(target instanceof Player player)) return false;
        final Legends.Crew crew = crewOf(captain);
        return crew != null && allied(player, crew.id());
    }

    /** The betrayal trigger. Striking a crew you HOLD as an ally directly breaks the alliance. Otherwise, fighting them
     *  lowers your standing with them. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(final LivingHurtEvent event)
    {
        // LOWEST priority lets earlier handlers cancel or zero the damage first. Those hits are
        // then ignored here.
        if (event.isCanceled()
            || !(event.getSource().m_7639_() instanceof ServerPlayer player)
            || !(event.getEntity().m_9236_() instanceof ServerLevel)
            || event.getAmount() <= 0) return;

        final Legends.Crew crew = crewOf(event.getEntity());
        if (crew == null) return;

        // Direct blows only — a shot loosed from afar is not "hand against", though it still hurts standing in the tally.
        final boolean direct = event.getSource().m_7640_() == player && !event.getSource().m_269533_(DamageTypeTags.f_268415_);

        // Indirect or projectile hits on an ally do not betray it. They fall through and only
        // lower standing.
        if (allied(player, crew.id()) && direct)
        {
            betray(player, crew);
            return;
        }

        // Otherwise each fight costs standing, at most once per 100 ticks.
        final CompoundTag one = data(player, crew.id());
        final long now = player.m_9236_().m_46467_();
        // Counts one blow per 100-tick window per crew, so a long fight is not charged for every
        // swing.
        if (now - one.m_128454_("LastBlow") >= 100L)         // the tally, not every swing in a battle
        {
            one.m_128356_("LastBlow", now);
            // Standing drops 4 per counted blow, floored at MIN. From 0 it takes five counted
            // blows (at least 400 ticks apart) to reach HOSTILE_AT (-20).
            one.m_128405_("Standing", Math.max(MIN, one.m_128451_("Standing") - 4));
            save(player, crew.id(), one);
        }
    }
}
