package xyz.sysaro.roadtolaughtale.world;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.campaign.Campaign;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;
import xyz.sysaro.roadtolaughtale.world.features.StoryPlan;

/**
 * Hints at the passages into the chapter realms.
 *
 * A player near the dive site is told about the dive (with a reminder when not yet coated,
 * see {@link Campaign#coated}), and one under Skypiea is told the way up. Hints repeat at
 * most once per {@link #EVERY} ticks per player.
 *
 * {@code /passage} shows the way back from the realm you are in, or the ways in from the
 * overworld.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class Passages {

    /** One hint per player per EVERY ticks, so the notice does not spam. */
    private static final long EVERY = 1200; // a minute, in ticks

    /** Game time of the last hint given to each player. */
    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();

    private Passages() {}

    /**
     * Example: last 1000, now 1500 gives false; now 2200 gives true. A time before the last hint
     * also gives true, so a rewound game time cannot block hints.
     */
    private static boolean due(ServerPlayer player, long now) {
        Long last = TOLD.get(player.m_20148_());
        if (last != null && now >= last && now - last < EVERY) return false;
        TOLD.put(player.m_20148_(), now);
        return true;
    }

    /** Hints the passages: the dive to the Fishman realm and the way up to Skypiea. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.SERVER) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // Each player is checked once every 40 ticks, when their counter modulo 40 is 17.
        if (player.f_19797_ % 40 != 17) return; // every 40 ticks

        // Hints are given only in the Level.f_46428_ dimension.
        if (player.m_5833_() || !player.m_9236_().m_46472_().equals(Level.f_46428_)) return;
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();

        double dive = FishmanRealm.diveDistance(player);
        // A negative dive distance skips this branch; the hint also needs the player above
        // m_5736_() minus 6.
        if (dive >= 0 && dive <= 70.0 && player.m_20186_() > level.m_5736_() - 6) {
            if (due(player, now)) {
                // Coated when the f_35937_ ability flag is set, when the campaign is off, or when
                // Campaign.coated says so.
                boolean coated = player.m_150110_().f_35937_ || !Campaign.enabled() || Campaign.coated(player);
                player.m_213846_(Component.m_237115_(coated
                        ? "roadtolaughtale.passage.dive" : "roadtolaughtale.passage.dive.coat")
                        .m_130940_(ChatFormatting.AQUA));
            }
            // Returns even when no hint was due, so the sky hint is never given near the dive
            // site.
            return;
        }

        // Below the sky, on Skypiea's footprint: hint at the way up.
        if (SkyRealm.enabled() && player.m_20186_() < 180.0) {
            StoryIslandLayout.Placed at = StoryIslandLayout.at(level, player.m_146903_(), player.m_146907_());
            // due() is tested last because it records the time; it only does so when the sky hint
            // is actually sent.
            if (at != null && at.island() == StoryIsland.SKYPIEA && due(player, now)) {
                player.m_213846_(Component.m_237115_("roadtolaughtale.passage.sky").m_130940_(ChatFormatting.AQUA));
            }
        }
    }

    /** Registers {@code /passage}. */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("passage").executes(ctx -> show(ctx.getSource().m_81375_())));
    }

    private static int show(ServerPlayer player) {
        ServerLevel level = player.m_284548_();

        if (FishmanRealm.is(level)) {
            BlockPos exit = FishmanRealm.spot("exit");
            player.m_213846_(Component.m_237110_("roadtolaughtale.passage.out.fishman",
                            exit == null ? Component.m_237113_("?") : Component.m_237113_(exit.m_123341_() + ", " + exit.m_123342_() + ", " + exit.m_123343_()))
                    .m_130940_(ChatFormatting.AQUA));
            return 1;
        }
        if (SkyRealm.is(level)) {
            StoryPlan plan = SkyRealm.plan(player.f_8924_);
            // Plan-local point turned into a world position; "?" is shown when the plan is null.
            BlockPos end = plan == null ? null : plan.world(150, 206, 24);
            player.m_213846_(Component.m_237110_("roadtolaughtale.passage.out.sky",
                            end == null ? Component.m_237113_("?") : Component.m_237113_(end.m_123341_() + ", " + end.m_123342_() + ", " + end.m_123343_()))
                    .m_130940_(ChatFormatting.AQUA));
            return 1;
        }

        // In the overworld: the way in to each realm.
        BlockPos dive = FishmanRealm.diveSite(player.f_8924_);
        player.m_213846_(Component.m_237110_("roadtolaughtale.passage.in.fishman",
                        dive == null ? Component.m_237113_("?") : Component.m_237113_(dive.m_123341_() + ", " + dive.m_123343_()))
                .m_130940_(ChatFormatting.AQUA));

        int[] sky = SkyRealm.center();
        if (sky != null) {
            player.m_213846_(Component.m_237110_("roadtolaughtale.passage.in.sky", Component.m_237113_(sky[0] + ", " + sky[1]))
                    .m_130940_(ChatFormatting.AQUA));
        } else {
            player.m_213846_(Component.m_237115_("roadtolaughtale.passage.in.sky.none").m_130940_(ChatFormatting.GRAY));
        }
        // Always reports success, whichever message was sent.
        return 1;
    }
}
