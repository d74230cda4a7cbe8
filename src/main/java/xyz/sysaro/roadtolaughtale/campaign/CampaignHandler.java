package xyz.sysaro.roadtolaughtale.campaign;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BellBlock;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.entities.FrankyEntity;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;

/**
 * Événements Forge qui nourrissent la campagne. Tout est isolé derrière un
 * {@link RuntimeException} : une erreur de campagne ne doit jamais
 * interrompre le jeu d'un joueur.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class CampaignHandler {

    private CampaignHandler() {
    }

    /** Une vérification tous les 2 s. */
    private static final int CHECK_INTERVAL = 40;

    /** Vagues de campagne tous les 10 s. */
    private static final int WAVE_INTERVAL = 200;

    /** Passage de SkyPoneglyphs toutes les 5 s. */
    private static final int SKY_INTERVAL = 100;

    /** Avertissement « enduction » au plus toutes les minutes. */
    private static final long COATING_WARNING = 1200L;

    /**
     * One counter is shared by every player, so all players are checked on the same tick.
     */
    private static int tickCounter;

    /**
     * Game time of the last coating warning per player. The entry is removed on logout.
     */
    private static final Map<UUID, Long> WARNED = new HashMap<>();

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each server tick advances the counter once.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        tickCounter++;
        // Runs every tick, before the interval check, in its own try so that a failure never skips
        // the player checks.
        try {
            EniesLobby.serverTick(event.getServer());
        } catch (RuntimeException e) {
            RoadToLaughTale.LOGGER.error("Campagne : erreur du Puffing Tom ou du drapeau d'Enies Lobby", e);
        }
        // CHECK_INTERVAL (40) divides both 100 and 200, so waves and sky only run on check ticks.
        // For example, tick 200 runs all three and tick 100 runs the check and sky.
        if (tickCounter % CHECK_INTERVAL != 0) return;
        boolean waves = tickCounter % WAVE_INTERVAL == 0;
        boolean sky = tickCounter % SKY_INTERVAL == 0;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            // Each player has their own try, so one player's error does not stop the rest of the
            // loop.
            try {
                if (Cinematics.isPlaying(player)) {
                    // Pendant une cinématique, seuls les PNJ sont mis à jour.
                    NpcSpawner.tick(player);
                    continue;
                }
                Campaign.tick(player);
                NpcSpawner.tick(player);
                EniesLobby.tick(player);
                DeepSea.tick(player);
                coatingWarning(player);
                if (waves) CampaignWaves.tick(player);
                if (sky) SkyPoneglyphs.tick(player);
            } catch (RuntimeException e) {
                RoadToLaughTale.LOGGER.error("Campagne : erreur pour {}", player.m_36316_().getName(), e);
            }
        }
    }

    /**
     * Rappelle au joueur non enduit qui se trouve sur l'Île des Hommes-Poissons
     * (pas plus de 4 blocs sous le niveau de la mer) qu'il lui faut l'enduction,
     * au plus une fois par minute, et seulement si la campagne est active.
     */
    private static void coatingWarning(ServerPlayer player) {
        if (!Campaign.enabled() || Campaign.coated(player)) return;
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) return;
        ServerLevel overworld = player.m_284548_();
        StoryIslandLayout.Placed placed = StoryIslandLayout.at(overworld,
                player.m_146903_(), player.m_146907_());
        if (placed == null || placed.island() != StoryIsland.FISHMAN_ISLAND) return;
        // Returns when the player is more than 4 blocks below sea level. With sea level 63, Y 58.9
        // is skipped and Y 59 is warned.
        if (player.m_20186_() < overworld.m_5736_() - 4) return;
        long now = overworld.m_46467_();
        Long last = WARNED.get(player.m_20148_());
        // Rate limit is 1200 ticks. With last = 5000, now 5600 is skipped and now 6200 warns. If
        // game time has gone backwards (now < last), the limit is ignored and the warning fires
        // again.
        if (last != null && now - last < COATING_WARNING && now >= last) return;
        WARNED.put(player.m_20148_(), now);
        player.m_213846_(Component.m_237115_("roadtolaughtale.campaign.coating_warning")
                .m_130944_(ChatFormatting.AQUA, ChatFormatting.ITALIC));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Order is data first, then quest start, then prologue.
        if (event.getEntity() instanceof ServerPlayer player) {
            Campaign.data(player);
            Campaign.ensureQuestStarted(player);
            Campaign.tryPrologue(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Per-player state is dropped from every map, so the maps only hold connected players.
        UUID id = event.getEntity().m_20148_();
        Campaign.forget(id);
        CampaignNavigation.forget(id);
        EniesLobby.forget(id);
        WARNED.remove(id);
    }

    /** La progression survit à la mort du joueur. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        Campaign.copy(event.getOriginal(), event.getEntity());
    }

    // LOWEST : on passe après les autres handlers et on ignore une mort annulée.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Skips cancelled deaths, client-side deaths and deaths of players. Only mobs killed on
        // the server give credit.
        if (event.isCanceled()) return;
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) return;
        if (victim instanceof ServerPlayer) return;
        // Le crédit va au tueur désigné par la source, sinon au dernier joueur ayant frappé.
        ServerPlayer killer = Campaign.killer(event.getSource().m_7639_());
        if (killer == null && victim.m_21232_() instanceof ServerPlayer credited) killer = credited;
        if (killer == null) return;
        Campaign.onKill(killer, victim);
        // Main campaign and side quests get the same kill.
        SideQuests.onKill(killer, victim);
    }

    /** Parler à Franky compte pour la campagne. */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getTarget() instanceof FrankyEntity
                && event.getEntity() instanceof ServerPlayer player) {
            Campaign.onFrankyMet(player);
        }
    }

    /** Clic droit sur une cloche, ou sur un bloc avec de quoi allumer un feu. */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The bell check and the item check are independent. Right-clicking a bell while holding a
        // fire item triggers both.
        if (player.m_9236_().m_8055_(event.getPos()).m_60734_() instanceof BellBlock) {
            Campaign.onBellRung(player, event.getPos());
        }
        ItemStack held = event.getItemStack();
        if (held.m_150930_(Items.f_42409_) || held.m_150930_(Items.f_42613_)) {
            EniesLobby.onIgnite(player, event.getPos());
        }
    }
}
