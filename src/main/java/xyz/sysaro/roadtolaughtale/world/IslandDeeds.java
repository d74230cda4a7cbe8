/*
 * Tracks, for each player and each named place, a small set of deed flags: a one-time intro
 * message, having seen the monument, two helps given to locals and a first trade. They live in an
 * NBT compound under the player's persistent data. onHelped and onTraded are called from outside,
 * while the player tick handles the intro and the monument sighting. Each path saves its flag
 * before calling check, which re-reads the stored deeds and, once all are met, marks the place as
 * a friend and pays out Berries. A level tick plays a recurring spout effect at reverse_mountain,
 * and the /ile and /island commands print the deed checklist for where the player stands.
 */
package xyz.sysaro.roadtolaughtale.world;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.life.Berries;
import xyz.sysaro.roadtolaughtale.life.Site;
import xyz.sysaro.roadtolaughtale.life.Sites;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;

/**
 * Per-player, per-island deeds: seeing the monument, helping locals, trading. Completing
 * them befriends the island, which pays Berries and grants an advancement.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class IslandDeeds {
    /**
     * NBT keys inside one place's compound: TRADED, FRIEND, SEEN and TOLD are booleans and HELPED
     * is an int counter.
     */
    private static final String TRADED = "Traded";
    private static final String FRIEND = "Friend";
    /**
     * Key of the ledger compound under "PlayerPersisted"; it holds one child compound per place
     * id.
     */
    private static final String TAG = "RoadToLaughTaleIslandDeeds";
    private static final String SEEN = "Seen";
    private static final String HELPED = "Helped";
    /**
     * Number of helps needed; it caps the stored counter and is shown as the denominator in
     * messages, so changing it changes both the goal and the text.
     */
    public static final int HELP_GOAL = 2;
    private static final String TOLD = "Told";

    private IslandDeeds() {
    }

    /**
     * Walks PlayerPersisted → ledger → place; a missing level comes back as an empty tag that
     * isn't attached to its parent, so edits to the result persist only after save.
     */
    private static CompoundTag deeds(ServerPlayer player, String placeId) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(TAG).m_128469_(placeId);
    }

    /**
     * Writes every level of the chain back into its parent, so a place written for the first time
     * is attached all the way up.
     */
    private static void save(ServerPlayer player, String placeId, CompoundTag deeds) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        CompoundTag ledger = persisted.m_128469_(TAG);
        ledger.m_128365_(placeId, deeds);
        persisted.m_128365_(TAG, ledger);
        root.m_128365_("PlayerPersisted", persisted);
    }

    /**
     * Prefers the site's own name and otherwise builds the translation key from the place id, e.g.
     * "roadtolaughtale.place.<place>".
     */
    private static net.minecraft.network.chat.Component name(Site site) {
        return site.placeName != null ? site.placeName
                : net.minecraft.network.chat.Component.m_237115_("roadtolaughtale.place." + site.place);
    }

    /**
     * The overworld anime island with this id, if it has a landmark; otherwise null.
     */
    @Nullable
    private static AnimeIslands.Island monument(ServerLevel level, String placeId) {
        // Returns null outside the overworld or before the island layout exists, so
        // monument-dependent deeds only apply there.
        if (!level.m_46472_().equals(Level.f_46428_) || !AnimeIslands.exists()) return null;
        AnimeIslands.Island isle = AnimeIslands.byId(level, placeId);
        // Islands whose landmark shape is NONE count as having no monument, so check and the
        // command treat SEEN as not required.
        return isle == null || isle.def().landmark() == AnimeLandmarks.Shape.NONE ? null : isle;
    }

    /** Has this player already befriended this island? */
    public static boolean friend(ServerPlayer player, String placeId) {
        return deeds(player, placeId).m_128471_(FRIEND);
    }

    // Counts help given to a local here, up to HELP_GOAL per place.
    public static void onHelped(ServerPlayer player, TownsfolkEntity npc) {
        // The story hook and town growth run on every help, even after the counter is capped or
        // when no site is found.
        IslandStories.onHelped(player, npc);
        xyz.sysaro.roadtolaughtale.life.TownBuilder.grow(player.m_284548_(), npc.m_20183_(), 3);
        Site site = Sites.at(player.m_284548_(), npc.m_20183_());
        if (site == null || site.place == null || site.place.isEmpty()) return;
        CompoundTag deeds = deeds(player, site.place);
        int helped = deeds.m_128451_(HELPED);
        // Once the count reaches HELP_GOAL, later helps change nothing and send no message.
        if (helped >= HELP_GOAL) return;
        deeds.m_128405_(HELPED, helped + 1);
        // Save must come before check, because check reloads the deeds from player data rather
        // than using this copy.
        save(player, site.place, deeds);
        // The message shows the new count, e.g. the first help reads 1 of 2.
        player.m_213846_(Component.m_237110_("roadtolaughtale.deeds.helped", name(site), helped + 1, HELP_GOAL)
                .m_130940_(ChatFormatting.AQUA));
        check(player, site.place, name(site));
    }

    /** Records the first trade with a local here. */
    public static void onTraded(ServerPlayer player, TownsfolkEntity npc) {
        IslandStories.onTraded(player, npc);
        xyz.sysaro.roadtolaughtale.life.TownBuilder.grow(player.m_284548_(), npc.m_20183_(), 1);
        Site site = Sites.at(player.m_284548_(), npc.m_20183_());
        if (site == null || site.place == null || site.place.isEmpty()) return;
        CompoundTag deeds = deeds(player, site.place);
        // Only the first trade per place is recorded; later trades return here after the story and
        // town hooks.
        if (deeds.m_128471_(TRADED)) return;
        deeds.m_128379_(TRADED, true);
        save(player, site.place, deeds);
        player.m_213846_(Component.m_237110_("roadtolaughtale.deeds.traded", name(site)).m_130940_(ChatFormatting.AQUA));
        check(player, site.place, name(site));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only at the end of a server-side tick.
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.SERVER) return;
        // Throttles work to once every 40 ticks per player, at ticks whose count leaves a
        // remainder of 23.
        if (!(event.player instanceof ServerPlayer player) || player.f_19797_ % 40 != 23 || player.m_5833_()) return;
        ServerLevel level = player.m_284548_();
        Site site = Sites.at(level, player.m_20183_());
        if (site != null && site.place != null && !site.place.isEmpty()) {
            CompoundTag deeds = deeds(player, site.place);
            // TOLD makes the intro message appear once per place; its wording depends on whether
            // the place has a monument.
            if (!deeds.m_128471_(TOLD)) {
                deeds.m_128379_(TOLD, true);
                save(player, site.place, deeds);
                player.m_213846_(Component.m_237110_(
                        monument(level, site.place) != null ? "roadtolaughtale.deeds.open.monument" : "roadtolaughtale.deeds.open",
                        name(site), HELP_GOAL).m_130940_(ChatFormatting.AQUA));
            }
            // The monument check runs on every throttled tick while inside a site, not only on the
            // first visit.
            visit(player, level, site.place, name(site));
            return;
        }
        // Outside any site, fall back to the anime island the player stands on.
        AnimeIslands.Island here = level.m_46472_().equals(Level.f_46428_) && AnimeIslands.exists()
                ? AnimeIslands.at(level, player.m_146903_(), player.m_146907_()) : null;
        // On this fallback path no intro message is sent; only the monument sighting is checked.
        if (here != null) {
            visit(player, level, here.def().id(),
                    net.minecraft.network.chat.Component.m_237115_("roadtolaughtale.place." + here.def().id()));
        }
    }

    // Marks the monument as seen, once, when the player is within its reach plus 12 blocks.
    private static void visit(ServerPlayer player, ServerLevel level, String placeId, Component name) {
        // Without a monument there is nothing to see, and SEEN stays unset.
        AnimeIslands.Island isle = monument(level, placeId);
        if (isle == null) return;
        CompoundTag deeds = deeds(player, placeId);
        if (deeds.m_128471_(SEEN)) return;
        double dx = player.m_20185_() - isle.landmarkX();
        double dz = player.m_20189_() - isle.landmarkZ();
        double reach = isle.def().landmark().reach + 12.0;
        // Distance is horizontal only and compared squared; e.g. with reach 20 the limit is 32, so
        // dx 30 and dz 10 give 1000 ≤ 1024 and count as seen.
        if (dx * dx + dz * dz > reach * reach) return;
        deeds.m_128379_(SEEN, true);
        save(player, placeId, deeds);
        player.m_213846_(Component.m_237110_("roadtolaughtale.deeds.seen", name).m_130940_(ChatFormatting.AQUA));
        check(player, placeId, name);
    }

    /** Whether the player is near this place's monument, or in any site if it has none. */
    public static boolean atLandmark(ServerPlayer player, String placeId) {
        ServerLevel level = player.m_284548_();
        AnimeIslands.Island isle = monument(level, placeId);
        // Without a monument, any site anywhere passes, not only one belonging to placeId.
        if (isle == null) return Sites.at(level, player.m_20183_()) != null; // no monument: any site is enough
        double dx = player.m_20185_() - isle.landmarkX();
        double dz = player.m_20189_() - isle.landmarkZ();
        double reach = isle.def().landmark().reach + 12.0;
        // Same horizontal radius as visit, but this only reads the position and never sets SEEN.
        return dx * dx + dz * dz <= reach * reach;
    }

    // Periodic Laboon spout near reverse_mountain, only while a player is within 90 blocks.
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        // Fires once every 200 game ticks (at remainder 60), and only in the overworld.
        if (!level.m_46472_().equals(Level.f_46428_) || level.m_46467_() % 200L != 60L || !AnimeIslands.exists()) return;
        AnimeIslands.Island isle = AnimeIslands.byId(level, "reverse_mountain");
        int[] spot = isle == null ? null : AnimeLandmarks.laboon(isle);
        if (spot == null) return;
        int cx = spot[0], cz = spot[1];
        // Stops when the check on the spout column at y 0 fails.
        if (!level.m_46805_(new net.minecraft.core.BlockPos(cx, 0, cz))) return;
        boolean friend = false;
        for (ServerPlayer player : level.m_6907_()) {
            // Using the player's own Y makes this a horizontal test; 8100 is 90 squared.
            friend |= !player.m_5833_() && player.m_20275_(cx + 0.5, player.m_20186_(), cz + 0.5) < 8100.0;
        }
        if (!friend) return;
        // The effect starts at the top of the motion-blocking column at the spout.
        int wy = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, cx, cz);
        level.m_5594_(null, new net.minecraft.core.BlockPos(cx, wy, cz),
                net.minecraft.sounds.SoundEvents.f_11878_, net.minecraft.sounds.SoundSource.NEUTRAL, 4.0f, 0.55f);
        for (ServerPlayer player : level.m_6907_()) {
            // Each player's particles are gated separately by the same horizontal test at 120
            // blocks, which is wider than the 90 blocks that trigger the spout.
            if (player.m_20275_(cx + 0.5, player.m_20186_(), cz + 0.5) > 14_400) continue; // 120-block cap
            // Spread grows with height, from 0.31 at h 1 to 0.85 at h 10, so the column widens as
            // it rises.
            for (int h = 1; h <= 10; h++) { // the geyser — a tiered column racing up
                level.m_8624_(player, net.minecraft.core.particles.ParticleTypes.f_123796_, true,
                        cx + 0.5, wy + h, cz + 0.5, 14, 0.25 + h * 0.06, 0.4, 0.25 + h * 0.06, 0.02);
            }
            level.m_8624_(player, net.minecraft.core.particles.ParticleTypes.f_123769_, true,
                    cx + 0.5, wy + 9, cz + 0.5, 200, 2.0, 1.5, 2.0, 0.4);
            level.m_8624_(player, net.minecraft.core.particles.ParticleTypes.f_123804_, true,
                    cx + 0.5, wy + 9, cz + 0.5, 80, 2.2, 1.0, 2.2, 0.0);
        }
        // This burst is sent without a target player and sits 14 blocks below the surface point.
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123772_,
                cx + 0.5, wy - 14, cz + 0.5, 60, 6.0, 0.5, 6.0, 0.02);
    }

    private static void check(ServerPlayer player, String placeId, Component name) {
        CompoundTag deeds = deeds(player, placeId);
        ServerLevel level = player.m_284548_();
        // A place with no monument satisfies the sighting part automatically.
        boolean atMonument = monument(level, placeId) == null || deeds.m_128471_(SEEN);
        // All four conditions must hold, and an existing FRIEND flag blocks a second payout.
        boolean befriended = !deeds.m_128471_(FRIEND) && atMonument
                && deeds.m_128451_(HELPED) >= HELP_GOAL && deeds.m_128471_(TRADED);
        if (befriended) {
            deeds.m_128379_(FRIEND, true);
            save(player, placeId, deeds);
            // The reward depends on the island's sea; outside the overworld it is a flat 100k.
            long payout = 40_000;
            // In the overworld before the island layout exists, or with no island by this id, the
            // payout stays at 40,000.
            if (level.m_46472_().equals(Level.f_46428_) && AnimeIslands.exists()) {
                AnimeIslands.Island isle = AnimeIslands.byId(level, placeId);
                if (isle != null) payout = switch (isle.def().sea()) {
                    case PARADISE, ENTRANCE -> 80_000;
                    case NEW_WORLD          -> 160_000;
                    default                 -> 40_000;
                };
            } else if (!level.m_46472_().equals(Level.f_46428_)) {
                payout = 100_000;
            }
            Berries.give(player, payout);
            player.m_213846_(Component.m_237110_("roadtolaughtale.deeds.friend", name, payout)
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
            ScreenFx.card(player, Component.m_237115_("roadtolaughtale.deeds.friend.title"), name, 0x6cc96c, 130);
            ScreenFx.triumph(level, player.m_20182_(), 10.0f);
            xyz.sysaro.roadtolaughtale.init.RTLAdvancements.grant(player, "story/island_friend", "friend");
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Both command names register the same executor.
        for (String name : new String[]{"ile", "island"}) {
            event.getDispatcher().register(Commands.m_82127_(name).executes(ctx -> {
                ServerPlayer player = ctx.getSource().m_81375_();
                ServerLevel level = player.m_284548_();
                // The place comes from a site first, else from the anime island underfoot.
                Site site = Sites.at(level, player.m_20183_());
                // A site with a null place falls through to the island lookup, but its name is
                // kept as displayName.
                String placeId = site != null && site.place != null ? site.place : "";
                net.minecraft.network.chat.Component displayName = site != null ? name(site) : null;
                if (placeId.isEmpty() && level.m_46472_().equals(Level.f_46428_) && AnimeIslands.exists()) {
                    AnimeIslands.Island isle = AnimeIslands.at(level, player.m_146903_(), player.m_146907_());
                    if (isle != null) {
                        placeId = isle.def().id();
                        displayName = net.minecraft.network.chat.Component.m_237115_("roadtolaughtale.place." + placeId);
                    }
                }
                // Returns 0 when neither a site place nor an island is found underfoot.
                if (placeId.isEmpty() || displayName == null) {
                    player.m_213846_(Component.m_237115_("roadtolaughtale.deeds.nowhere").m_130940_(ChatFormatting.GRAY));
                    return 0;
                }
                CompoundTag deeds = deeds(player, placeId);
                player.m_213846_(Component.m_237110_("roadtolaughtale.deeds.header", displayName)
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
                // The monument line shows only where the island has one.
                if (monument(level, placeId) != null) {
                    line(player, deeds.m_128471_(SEEN), Component.m_237115_("roadtolaughtale.deeds.line.monument"));
                }
                line(player, deeds.m_128451_(HELPED) >= HELP_GOAL,
                        Component.m_237110_("roadtolaughtale.deeds.line.help", Math.min(HELP_GOAL, deeds.m_128451_(HELPED)), HELP_GOAL));
                line(player, deeds.m_128471_(TRADED), Component.m_237115_("roadtolaughtale.deeds.line.trade"));
                // The main line shows only where a mini-boss belongs to this place.
                String here = placeId;
                if (MiniBosses.all().stream().anyMatch(d -> MiniBosses.placeId(d).equals(here))) {
                    line(player, MiniBosses.freed(player, placeId),
                            Component.m_237115_("roadtolaughtale.deeds.line.main"));
                }
                Component story = IslandStories.describe(player, placeId);
                if (story != null) player.m_213846_(story);
                if (deeds.m_128471_(FRIEND)) {
                    player.m_213846_(Component.m_237115_("roadtolaughtale.deeds.friend.already")
                            .m_130940_(ChatFormatting.GREEN));
                }
                return 1;
            }));
        }
    }

    /**
     * Prefixes a check mark or a cross and colours the whole line dark green when done, white
     * otherwise.
     */
    private static void line(ServerPlayer player, boolean done, Component text) {
        player.m_213846_(Component.m_237113_(done ? "  ✔ " : "  ✘ ").m_7220_(text)
                .m_130940_(done ? ChatFormatting.DARK_GREEN : ChatFormatting.WHITE));
    }
}
