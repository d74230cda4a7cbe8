/*
 * A server tick handler that sends ambient effects to players who pass FishmanRealm.inBubble. A
 * single static counter throttles the work, so all qualifying players get their particles on the
 * same tick. Each emission sends two particle bursts above the player. Occasionally it also plays
 * a quiet sound with a varied pitch.
 */
package xyz.sysaro.roadtolaughtale.life;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.world.FishmanRealm;

/**
 * Atmospheric presence for the air dome: players inside a bubble get
 * server-sent bubble particles around them and an occasional ambient sound.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class DomeAmbience {
    /** Ticks between emissions (2 Hz). */
    private static final int INTERVAL = 10;
    /**
     * Shared by all players and counted only on END-phase ticks that have a server, so the counter
     * does not run per player or per level.
     */
    private static int tickCounter;

    private DomeAmbience() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Incrementing before the modulo means the first emission comes on the tenth counted tick,
        // not the first.
        if (server == null || ++tickCounter % INTERVAL != 0) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Players for which m_5833_ or m_20069_ is true are skipped before the bubble check
            // runs.
            if (player.m_5833_() || player.m_20069_() || !FishmanRealm.inBubble(player)) {
                continue;
            }
            ServerLevel level = player.m_284548_();
            RandomSource random = level.f_46441_;
            double x = player.m_20185_();
            double y = player.m_20186_() + 3.0;
            double z = player.m_20189_();

            // Particles are spawned above the player over a wide spread and
            // sent only to that player.
            level.m_8624_(player, ParticleTypes.f_123772_, false,
                    x, y, z, 5, 9.0, 4.0, 9.0, 0.01);
            // The second burst sits 2 blocks higher, with fewer particles, a wider spread and zero
            // speed.
            level.m_8624_(player, ParticleTypes.f_175827_, false,
                    x, y + 2.0, z, 2, 10.0, 5.0, 10.0, 0.0);

            // The sound plays only when m_188503_(16) returns 0. Its pitch ranges from 0.7 up,
            // e.g. 0.9 when m_188501_ gives 0.5.
            if (random.m_188503_(16) == 0) {
                player.m_6330_(SoundEvents.f_11774_, SoundSource.AMBIENT,
                        0.25f, 0.7f + random.m_188501_() * 0.4f);
            }
        }
    }
}
