/*
 * Forwards Forge server events to the town-life systems. Most handlers return early until
 * LifeRegistry.ready(); the login, respawn and dimension-change handlers do not check it. Level
 * ticks, on inhabited server levels only, drive LifeSpawner and then Garrison once every 100
 * counts. Player ticks drive LifeRequests every 200 counts, fishing drops and the deaths of
 * bounty-marked entities feed LifeRequests, and the three player lifecycle events resend request
 * state to the client.
 */
package xyz.sysaro.roadtolaughtale.life;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.ItemFishedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Branche la vie de ville sur les ticks serveur (~5 s) et les joueurs (~10 s). */
@Mod.EventBusSubscriber(modid = "roadtolaughtale", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LifeEvents {

    private LifeEvents() {
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // TickEvent fires in both START and END phases, so filtering on END handles each tick
        // once.
        if (event.phase != TickEvent.Phase.END || !LifeRegistry.ready()) {
            return;
        }
        // Client levels and uninhabited levels are skipped. The test that m_46467_() % 100 equals
        // 37 lets one count in every 100 through, about every 5 s at 20 ticks per second.
        if (!(event.level instanceof ServerLevel level)
            || !Sites.inhabited(level)
            || level.m_46467_() % 100L != 37L) {
            return;
        }
        LifeSpawner.tick(level);
        Garrison.tick(level);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !LifeRegistry.ready()) {
            return;
        }
        // Runs request logic once for every 200 counts of the player's f_19797_, about 10 s at 20
        // ticks per second.
        if (event.player instanceof ServerPlayer player && player.f_19797_ % 200 == 0) {
            LifeRequests.tickPlayer(player);
        }
    }

    /** Transmet les prises de peche aux demandes du joueur. */
    @SubscribeEvent
    public static void onFished(ItemFishedEvent event) {
        if (LifeRegistry.ready() && event.getEntity() instanceof ServerPlayer player) {
            LifeRequests.onFished(player, event.getDrops());
        }
    }

    /** Mort d'une cible marquee comme prime. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Acts only when the dying entity's persistent data holds the RoadToLaughTaleLifeBounty
        // key and the entity is in a server level.
        if (LifeRegistry.ready()
            && victim.m_9236_() instanceof ServerLevel level
            && victim.getPersistentData().m_128403_("RoadToLaughTaleLifeBounty")) {
            LifeRequests.onBountyDeath(level, victim);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Not gated on LifeRegistry.ready(), unlike the handlers above; the same applies to
            // respawn and dimension change.
            LifeRequests.syncToClient(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LifeRequests.syncToClient(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerDimensionChange(net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LifeRequests.syncToClient(player);
        }
    }
}
