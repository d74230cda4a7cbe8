/*
 * Every few seconds, finds overworld players who have reached Ohara; the first time each one does,
 * it marks them, shows a message, plays two voice lines and grants an advancement. One tick
 * counter shared by all players drives the check, and the config switch skips the scan.
 */
package xyz.sysaro.roadtolaughtale.handlers;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.init.RTLAdvancements;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.story.Voices;
import xyz.sysaro.roadtolaughtale.world.features.OharaLayout;

/**
 * Arrival at Ohara: the first time a player in the overworld comes within range
 * of the island, a message and voice lines play and an advancement is granted.
 */
public class OharaHandler {

    private static final int CHECK_INTERVAL = 60;
    private static final double TRIGGER_RADIUS = 40.0;

    private int timer = 0;

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        // At 60 ticks per check and 20 server ticks per second, players are scanned about every
        // three seconds; the counter resets even when Ohara is turned off.
        if (++timer < CHECK_INTERVAL) return;
        timer = 0;

        if (!RTLConfig.spawnOhara()) return;

        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) continue;
            if (PoneglyphProgress.hasSeenOhara(player)) continue;
            if (Cinematics.isPlaying(player)) continue; // wait until the previous scene clears

            var level = player.m_284548_();
            // The centre is derived from the world seed; entries 0 and 1 are compared with x and
            // z.
            var center = OharaLayout.center(level.m_7328_());
            double dx = player.m_20185_() - center[0];
            double dz = player.m_20189_() - center[1];
            // Compares squared distances: at dx = dz = 30 the sum is 1800, above 1600, so that
            // player is skipped.
            if (dx * dx + dz * dz > TRIGGER_RADIUS * TRIGGER_RADIUS) continue;

            // Set before the effects so the next scan skips this player.
            PoneglyphProgress.setSeenOhara(player, true);
            player.m_213846_(Component.m_237115_("roadtolaughtale.message.ohara_arrival")
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            Voices.playSequence(player, VoiceLine.OHARA_1, VoiceLine.OHARA_2);
            RTLAdvancements.grant(player, "story/ohara", "arrived");
        }
    }
}
