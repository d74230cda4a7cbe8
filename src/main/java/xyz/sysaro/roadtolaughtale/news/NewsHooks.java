/*
 * Turns game events into world-log news and drives the courier, the editions and the bounty
 * posters. A server-tick counter runs `Courier.tick` every 100 ticks; when the news is enabled it
 * also runs the editions and the Pirate King check on that beat, and every 200 ticks it polls each
 * player against watermarks kept in their persistent data. Bounty events only mark a player in
 * `BOUNTY_DIRTY` so the next poll re-reads the bounty. Death, advancement and join handlers post
 * one-off headlines, and `markReported` keys stop repeats. Almost every handler returns early
 * until `NewsRegistry.ready()` is true.
 */
package xyz.sysaro.roadtolaughtale.news;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.data.LaughTaleData;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.entities.GolDRogerEntity;
import xyz.sysaro.roadtolaughtale.entities.RogerCrewEntity;
import xyz.sysaro.roadtolaughtale.ship.ShipEntity;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;
import xyz.pixelatedw.mineminenomi.api.events.stats.BountyEvent;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;
import xyz.pixelatedw.mineminenomi.items.WantedPosterItem;

/**
 * The living newspaper: feeds the world event log from game events and runs the courier's rounds.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NewsHooks {

    /** The courier and the editions tick this often. */
    private static final int COURIER_INTERVAL = 100;

    /** Player progress is polled this often. */
    private static final int TRACK_INTERVAL = 200;

    /** Persistent data keys set on story entities. */
    private static final String CAPTAIN_TAG = "RoadToLaughTaleCaptain";
    /**
     * Holds an expedition UUID, read by `expeditionOf`; its presence is what links a mob to an
     * expedition.
     */
    private static final String EXPEDITION_TAG = "RoadToLaughTaleExpedition";

    /** Watermark keys on the player. */
    private static final String LORE = "Lore";
    /**
     * Each watermark holds the last reading of the matching progress value, and `track` compares
     * new readings against it to decide what is news.
     */
    private static final String ROADS = "Roads";
    private static final String BUSTER = "Buster";
    private static final String BOUNTY = "Bounty";
    /**
     * Set on the first poll; while it is absent, `track` only records a baseline and posts
     * nothing.
     */
    private static final String INIT = "Init";

    /** Players whose bounty must be re-read on the next poll. */
    private static final Set<UUID> BOUNTY_DIRTY = new HashSet<>();

    /**
     * Counts server END-phase ticks once the registry is ready; both intervals are taken modulo
     * this counter.
     */
    private static int ticks = 0;

    private NewsHooks() {}

    // =========================
    //  Heartbeat
    // =========================

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each server tick increments the counter once.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        if (!NewsRegistry.ready()) return;
        ticks++;
        MinecraftServer server = event.getServer();

        // The courier runs even when the news is disabled; only the editions and the Pirate King
        // check depend on the config.
        if (ticks % COURIER_INTERVAL == 0) {
            Courier.tick(server);
            if (NewsConfig.enabled()) {
                NewsEditions.tick(server);
                checkKing(server);
            }
        }

        if (ticks % TRACK_INTERVAL == 0 && NewsConfig.enabled()) {
            // A full bounty poll happens on the track tick that falls in the first 200 ticks of
            // each bounty period. With a period of 1200, ticks 1200 and 2400 poll fully while 1400
            // to 2200 do not. Any period under 200 is raised to 200, so every poll is then full.
            boolean fullPoll = (ticks % Math.max(TRACK_INTERVAL, NewsConfig.bountyPollTicks())) < TRACK_INTERVAL;
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                // Between full polls, only players marked by a bounty event get their bounty
                // compared.
                track(player, fullPoll || BOUNTY_DIRTY.contains(player.m_20148_()));
            }
            // Cleared after each poll, because each marked player has just been re-read.
            BOUNTY_DIRTY.clear();
        }
    }

    /** Announces the Pirate King once. */
    private static void checkKing(MinecraftServer server) {
        // Posts at most once per world, because `markReported("king")` must return true before
        // anything is posted. A king who is offline is named by the stored plain-text name.
        LaughTaleData data = LaughTaleData.get(server);
        if (!data.hasKing()) return;
        if (!WorldEventLog.get(server).markReported("king")) return;
        ServerPlayer king = server.m_6846_().m_11255_(data.kingName());
        Component name = king != null ? king.m_5446_() : Component.m_237113_(data.kingName());
        WorldEventLog.post(server, NewsEvent.of(NewsEvent.Type.PIRATE_KING, data.kingName(), 0L,
                name, Component.m_237113_(data.kingCrew())));
    }

    // =========================
    //  Bounties
    // =========================

    /** Marks the player so the next poll re-reads the bounty. */
    @SubscribeEvent
    public static void onBounty(BountyEvent event) {
        // Only events whose level is not client-side mark the player. The mark is a UUID, so
        // repeated events before a poll count once.
        if (!event.getEntity().m_9236_().f_46443_) BOUNTY_DIRTY.add(event.getEntity().m_20148_());
    }

    // =========================
    //  The player's watermarks
    // =========================

    /** The news watermarks stored in the player's persistent data. */
    private static CompoundTag tracker(ServerPlayer player) {
        // Creates the nested compound when it is missing, so callers always receive a tag whose
        // changes are kept in the player's data.
        CompoundTag root = player.getPersistentData();
        // 10 = compound tag
        if (!root.m_128425_("RoadToLaughTaleNews", 10)) {
            root.m_128365_("RoadToLaughTaleNews", new CompoundTag());
        }
        return root.m_128469_("RoadToLaughTaleNews");
    }

    /**
     * A player without the stats capability reads as a bounty of 0.
     */
    private static long bountyOf(ServerPlayer player) {
        return EntityStatsCapability.get(player).map(IEntityStats::getBounty).orElse(0L);
    }

    /**
     * Compares current Poneglyph, Buster Call and bounty readings with the stored watermarks and
     * posts the differences. The lore, road and Buster watermarks are overwritten on every poll,
     * whether the value rose or fell. The bounty is checked only when `checkBounty` is set.
     */
    private static void track(ServerPlayer player, boolean checkBounty) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        CompoundTag seen = tracker(player);

        int lore = PoneglyphProgress.countLore(player);
        int roads = PoneglyphProgress.countRoads(player);
        boolean buster = PoneglyphProgress.hasSeenBusterCall(player);
        long bounty = bountyOf(player);

        // First observation is a baseline, never an event.
        if (!seen.m_128471_(INIT)) {
            // The baseline stores the bounty even on polls that are not full, so the first real
            // comparison has a value to start from.
            seen.m_128379_(INIT, true);
            seen.m_128405_(LORE, lore);
            seen.m_128405_(ROADS, roads);
            seen.m_128379_(BUSTER, buster);
            seen.m_128356_(BOUNTY, bounty);
            return;
        }

        String name = player.m_36316_().getName();
        Component who = player.m_5446_();

        // Progress: the first Poneglyph gets its own headline;
        // later readings are reported while below 8 lore / 4 roads.
        int oldLore = seen.m_128451_(LORE);
        int oldRoads = seen.m_128451_(ROADS);
        // Going from 0 readings in total to any number posts only `FIRST_PONEGLYPH`. A jump from 0
        // to 2 lore gets that single headline and no `LORE_READ`.
        if (oldLore + oldRoads == 0 && lore + roads > 0) {
            WorldEventLog.post(server, NewsEvent.of(NewsEvent.Type.FIRST_PONEGLYPH, name, 0L, who));
        } else {
            // A jump from 3 to 5 posts one `LORE_READ` that carries 5. A rise that reaches 8 posts
            // nothing here.
            if (lore > oldLore && lore < 8) {
                WorldEventLog.post(server, NewsEvent.of(NewsEvent.Type.LORE_READ, name, 0L,
                        who, Component.m_237113_(String.valueOf(lore))));
            }
            if (roads > oldRoads && roads < 4) {
                WorldEventLog.post(server, NewsEvent.of(NewsEvent.Type.ROAD_READ, name, 0L,
                        who, Component.m_237113_(String.valueOf(roads))));
            }
        }
        seen.m_128405_(LORE, lore);
        seen.m_128405_(ROADS, roads);

        // Posts only on a false-to-true change. The flag is stored on each poll, so it must turn
        // false again before a later change can post once more.
        if (buster && !seen.m_128471_(BUSTER)) {
            WorldEventLog.post(server, NewsEvent.of(NewsEvent.Type.BUSTER_CALL, name, 0L, who));
        }
        seen.m_128379_(BUSTER, buster);

        // Bounty: a drop lowers the watermark; a rise of at least the configured
        // threshold is reported and moves the watermark.
        if (checkBounty) {
            // The log receives the current bounty on every checked poll, including when no
            // headline follows.
            WorldEventLog.get(server).recordBounty(name, bounty);
            long before = seen.m_128454_(BOUNTY);
            // A rise smaller than the threshold leaves the watermark unchanged, so small rises add
            // up. With a threshold of 10M and a watermark of 5M, 12M posts nothing; a later 16M is
            // 11M above 5M, so it posts and moves the watermark to 16M.
            if (bounty < before) {
                seen.m_128356_(BOUNTY, bounty);
            } else if (bounty - before >= NewsConfig.wantedThreshold()) {
                seen.m_128356_(BOUNTY, bounty);
                onBountyRaised(server, player, bounty);
            }
        }
    }

    /**
     * Reports a bounty rise and, if enabled, mails a wanted poster to the wanted player
     * and to players near them, or to everyone.
     */
    private static void onBountyRaised(MinecraftServer server, ServerPlayer wanted, long bounty) {
        // The headline is always posted; the posters after it depend on the config.
        String amount = NewsEditions.formatBerries(bounty);
        WorldEventLog.post(server, NewsEvent.of(NewsEvent.Type.BOUNTY,
                wanted.m_36316_().getName(), 0L, wanted.m_5446_(),
                Component.m_237113_(amount)));

        if (!NewsConfig.wantedPosters()) return;

        ItemStack poster;
        try {
            // A failure while building the poster is logged and stops the posters only, since the
            // headline has already been posted.
            poster = WantedPosterItem.getWantedPosterStack(wanted, bounty);
        } catch (RuntimeException e) {
            RoadToLaughTale.LOGGER.warn("News Coo : avis de recherche impossible pour {} ({}).",
                    wanted.m_36316_().getName(), e.toString());
            return;
        }
        // An empty stack means no poster is sent to anyone.
        if (poster.m_41619_()) return;

        Component note = Component.m_237110_("roadtolaughtale.news.coo.note.wanted",
                wanted.m_5446_(), amount);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Nearby: same level, within 256 blocks.
            boolean near = player.m_9236_() == wanted.m_9236_() && player.m_20280_(wanted) < 65536.0D;
            // The wanted player always gets a poster. Each delivery gets its own copy made from
            // the one built stack.
            if (player == wanted || NewsConfig.wantedToAll() || near) {
                Courier.deliver(player, new Delivery(Delivery.Kind.WANTED,
                        List.of(poster.m_41777_()), note));
            }
        }
    }

    /** Watermarks survive death. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Without this copy the new player entity would lack `Init`. The next poll would then take
        // a new baseline and silently swallow any progress made since the last poll.
        CompoundTag old = event.getOriginal().getPersistentData();
        if (!old.m_128441_("RoadToLaughTaleNews")) return;
        event.getEntity().getPersistentData().m_128365_("RoadToLaughTaleNews",
                old.m_128469_("RoadToLaughTaleNews").m_6426_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the pending bounty mark, so the set does not keep players who left before a poll.
        BOUNTY_DIRTY.remove(event.getEntity().m_20148_());
    }

    // =========================
    //  Advancements
    // =========================

    @SubscribeEvent
    public static void onAdvancement(AdvancementEvent.AdvancementEarnEvent event) {
        // Only advancements from this mod's namespace are matched, and then only the seven story
        // paths listed below. Each one maps to one headline type.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!NewsRegistry.ready() || !NewsConfig.enabled()) return;

        ResourceLocation id = event.getAdvancement().m_138327_();
        if (!"roadtolaughtale".equals(id.m_135827_())) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        String name = player.m_36316_().getName();
        Component who = player.m_5446_();
        NewsEvent.Type type = switch (id.m_135815_()) {
            case "story/ancient_script" -> NewsEvent.Type.ANCIENT_SCRIPT;
            case "story/all_lore" -> NewsEvent.Type.ALL_LORE;
            case "story/all_roads" -> NewsEvent.Type.ALL_ROADS;
            case "story/red_log_pose" -> NewsEvent.Type.RED_LOG_POSE;
            case "story/laugh_tale" -> NewsEvent.Type.LAUGH_TALE;
            case "story/ohara" -> NewsEvent.Type.OHARA;
            case "story/guardian" -> NewsEvent.Type.GUARDIAN;
            default -> null; // other advancements make no news
        };
        if (type == null) return;
        WorldEventLog.post(server, NewsEvent.of(type, name, 0L, who));
    }

    // =========================
    //  Kills
    // =========================

    @SubscribeEvent (priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Running at lowest priority lets this handler see cancellations made by other handlers,
        // so deaths that were cancelled make no news and give no rewards.
        if (event.isCanceled() || entity.m_9236_().f_46443_) return;
        if (!NewsRegistry.ready() || !NewsConfig.enabled()) return;
        MinecraftServer server = entity.m_20194_();
        if (server == null) return;

        // When no player killer is found, the captain headline names an unknown killer through a
        // translation key.
        ServerPlayer killer = NewsRewards.killerOf(entity, event.getSource());
        Component killerName = killer != null ? killer.m_5446_()
                : Component.m_237115_("roadtolaughtale.news.unknown");
        CompoundTag data = entity.getPersistentData();

        // An expedition is reported once, on the first of its non-crew members to fall.
        UUID expedition = expeditionOf(entity);
        // The key holds the expedition id, so only the first non-crew member to die reports the
        // defeat. Later deaths, and deaths of `RogerCrewEntity`, post nothing.
        if (expedition != null && !(entity instanceof RogerCrewEntity)
                && WorldEventLog.get(server).markReported("roger_defeated:" + expedition)) {
            WorldEventLog.post(server, NewsEvent.of(NewsEvent.Type.ROGER_DEFEATED,
                    expedition.toString(), 0L, crewName(server, expedition, killer)));
        }

        // 8 = string tag
        if (data.m_128425_(CAPTAIN_TAG, 8)
                && WorldEventLog.get(server).markReported("captain:" + entity.m_20148_())) {
            RoadPoneglyph road = RoadPoneglyph.byId(data.m_128461_(CAPTAIN_TAG));
            // An id that `RoadPoneglyph` does not know is shown as the raw tag text in place of
            // the island name.
            Component island = road != null ? road.getIslandName()
                    : Component.m_237113_(data.m_128461_(CAPTAIN_TAG));
            WorldEventLog.post(server, NewsEvent.of(NewsEvent.Type.CAPTAIN,
                    data.m_128461_(CAPTAIN_TAG), 0L, killerName, island));
        }

        // Runs whether or not a headline was posted, but only after the ready, enabled,
        // client-side and cancellation checks have passed.
        NewsRewards.onKill(entity, event.getSource());
    }

    /** The expedition an entity belongs to: Roger's own id, or the one in its persistent data. */
    @Nullable
    private static UUID expeditionOf(Entity entity) {
        // `GolDRogerEntity` supplies its id directly; any other entity needs the UUID tag, and
        // returns null when the tag is absent.
        if (entity instanceof GolDRogerEntity roger) return roger.getExpeditionId();
        return entity.getPersistentData().m_128403_(EXPEDITION_TAG)
                ? entity.getPersistentData().m_128342_(EXPEDITION_TAG) : null;
    }

    /**
     * Falls back in order from the expedition's crew name, to the given player's name, to the
     * unknown-name key. An empty crew name counts as missing.
     */
    private static Component crewName(MinecraftServer server, UUID expeditionId, @Nullable ServerPlayer fallback) {
        LaughTaleData.Expedition expedition = LaughTaleData.get(server).byId(expeditionId);
        if (expedition != null && !expedition.crewName.isEmpty()) {
            return Component.m_237113_(expedition.crewName);
        }
        return fallback != null ? fallback.m_5446_()
                : Component.m_237115_("roadtolaughtale.news.unknown");
    }

    // =========================
    //  Arrivals
    // =========================

    /** Only fresh arrivals: chunk reloads must not re-announce the whole fleet. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Spawns restored from disk, such as chunk reloads, are skipped, so only new spawns make
        // news.
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!NewsRegistry.ready() || !NewsConfig.enabled()) return;
        Entity entity = event.getEntity();
        MinecraftServer server = level.m_7654_();

        if (entity instanceof ShipEntity ship) {
            // Ships without an owner id make no news. Each owned ship is announced once, keyed by
            // its UUID.
            if (ship.getOwnerId() != null
                    && WorldEventLog.get(server).markReported("ship:" + ship.m_20148_())) {
                // An empty owner name is shown as "?".
                String owner = ship.getOwnerName().isEmpty() ? "?" : ship.getOwnerName();
                WorldEventLog.post(server, NewsEvent.of(NewsEvent.Type.SHIP, owner, 0L,
                        Component.m_237113_(owner), ship.getShipType().displayName()));
            }
            // Ships never reach the expedition check below.
            return;
        }

        // An expedition member that is not part of the crew announces Roger's awakening, once per entity.
        if (entity instanceof LivingEntity && !(entity instanceof RogerCrewEntity)) {
            UUID expedition = expeditionOf(entity);
            // The key holds the entity UUID, not the expedition id. Each non-crew member that
            // spawns into an expedition can therefore post its own awakening.
            if (expedition != null
                    && WorldEventLog.get(server).markReported("roger_awake:" + entity.m_20148_())) {
                // The closest player within 64 blocks names the crew only when the expedition has
                // no crew name.
                ServerPlayer nearest = level.m_45930_(entity, 64.0) instanceof ServerPlayer p ? p : null;
                WorldEventLog.post(server, NewsEvent.of(NewsEvent.Type.ROGER_AWAKENED,
                        expedition.toString(), 0L, crewName(server, expedition, nearest)));
            }
        }
    }

    // =========================
    //  Test commands
    // =========================

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Every command requires permission level 2. `edition` publishes a daily edition at once
        // and returns 0 before init has run, `mail` sends a test parcel of 3 items, and `reward`
        // sends a Belly pouch of 1 to 999,999,999.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Operator-only test commands.
        dispatcher.register(Commands.m_82127_("rtlnews")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("edition").executes(ctx -> {
                    if (!NewsRegistry.ready()) return 0;
                    int number = NewsEditions.publishDaily(ctx.getSource().m_81377_(), true);
                    ctx.getSource().m_288197_(() -> Component.m_237113_("Edition n." + number + " publiee."), true);
                    return 1;
                }))
                .then(Commands.m_82127_("mail")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(ctx -> {
                            ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
                            List<ItemStack> items = new ArrayList<>();
                            items.add(new ItemStack(Items.f_42406_, 3));
                            Courier.deliver(player, Delivery.parcel(items, Component.m_237113_("Test du News Coo.")));
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Colis de test envoye."), true);
                            return 1;
                        })))
                .then(Commands.m_82127_("reward")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("berries", LongArgumentType.longArg(1, 999_999_999))
                                        .executes(ctx -> {
                                            ServerPlayer player = EntityArgument.m_91474_(ctx, "player");
                                            long amount = LongArgumentType.getLong(ctx, "berries");
                                            Courier.deliverReward(player, List.of(Courier.bellyPouch(amount)),
                                                    Component.m_237110_("roadtolaughtale.news.reward.test",
                                                            NewsEditions.formatBerries(amount)));
                                            ctx.getSource().m_288197_(() -> Component.m_237113_("Recompense envoyee."), true);
                                            return 1;
                                        })))));
    }
}
