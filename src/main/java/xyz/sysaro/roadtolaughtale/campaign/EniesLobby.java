/*
 * Runs the Enies Lobby campaign act on the server. The per-player tick reads the active quest step
 * and does one of three things: it plays the night scene near Iceburg's office, it detects the
 * crossing of the Gates of Justice, or it keeps the floor boss present. Using the ticket starts a
 * timed Sea Train ride, and lighting a fire near the flag starts a burn and grants the related
 * fact. Rides, burns and hint timestamps sit in static collections that serverTick advances once
 * per server tick and prunes when finished or orphaned. forget clears a player's ride and hint
 * timestamp when that player is discarded.
 */
package xyz.sysaro.roadtolaughtale.campaign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.entities.Cp9Entity;
import xyz.sysaro.roadtolaughtale.entities.StoryNpcEntity;
import xyz.sysaro.roadtolaughtale.init.RTLAdvancements;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.news.NewsEvent;
import xyz.sysaro.roadtolaughtale.news.WorldEventLog;
import xyz.sysaro.roadtolaughtale.ship.ShipType;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.story.Voices;
import xyz.sysaro.roadtolaughtale.world.features.RoadIslandLayout;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;
import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncEntityStatsPacket;

/**
 * L'acte d'Enies Lobby : le billet du Sea Train remis par Iceburg, le trajet entre
 * Water 7 et Enies Lobby, la revelation du CP9, la nuit a Water 7, les portes de la
 * Justice, les boss des etages de la tour et l'incendie du drapeau du Gouvernement
 * Mondial.
 */
public final class EniesLobby {

    private static final double STATION_REACH = 24.0;            // N'importe ou pres du quai
    /**
     * Also sets the blindness and slowness durations in useTicket, and the arrival tick checked in
     * serverTick.
     */
    private static final int RIDE_TICKS = 160;                   // 8 s de trajet
    private static final double ROOM_REACH = 11.0;               // Rayon de la salle du boss
    private static final double NIGHT_REACH = 64.0;              // Distance au bureau d'Iceburg la nuit
    private static final double GATES_REACH = 10.0;              // Le seuil du Gates of Justice

    /** Rayon horizontal autour du drapeau ou un feu compte. */
    private static final double FLAG_REACH = 6.0;
    /** Prime ajoutee pour l'incendie du drapeau. */
    private static final long FLAG_BOUNTY = 25_000_000L;

    /**
     * One pending Sea Train ride per player UUID; useTicket refuses to start a second one while an
     * entry exists.
     */
    private static final Map<UUID, Ride> RIDES = new HashMap<>();
    /**
     * Flag fires in progress, not tied to any player; only serverTick removes them.
     */
    private static final List<Burn> BURNS = new ArrayList<>();
    /**
     * Game time of the last action-bar hint per player, used by hint to limit how often the
     * reminder is repeated.
     */
    private static final Map<UUID, Long> HINTED = new HashMap<>();

    /**
     * Static-only holder; never instantiated.
     */
    private EniesLobby() {
    }

    /**
     * An unknown quest id maps to ALL.size(), one past the last real index, so stage comparisons
     * against a missing id act as though that step were beyond every real stage.
     */
    private static int indexOf(String id) {
        CampaignQuests.Def def = CampaignQuests.byId(id);
        return def == null ? CampaignQuests.ALL.size() : def.index();
    }

    /**
     * Vrai une fois le CP9 demasque : drapeau pose, ou etape de la nuit a Galley-La
     * depassee.
     */
    public static boolean cp9Unmasked(Player player) {
        // Progress past the night step also counts, so players who advanced without the flag being
        // set still see the CP9 as unmasked.
        return Campaign.hasFlag(player, "cp9_revealed") || Campaign.stage(player) > indexOf("night_at_galley_la");
    }

    /**
     * Variante CP9 qui garde un etage de la tour. Null pour un autre spot.
     */
    @Nullable
    public static Cp9Entity.Variant bossOf(@Nullable String spot) {
        if (spot == null) {
            return null;
        }
        // Only the four tower floors map to a boss; every other spot yields null, and maintainBoss
        // then does nothing.
        return switch (spot) {
            case "tower_floor_1" -> Cp9Entity.Variant.BLUENO;
            case "tower_floor_2" -> Cp9Entity.Variant.KALIFA;
            case "tower_floor_3" -> Cp9Entity.Variant.KAKU;
            case "tower_floor_4" -> Cp9Entity.Variant.LUCCI;
            default -> null;
        };
    }

    /**
     * Apres le dialogue du Puffing Tom, remet le billet.
     */
    public static void onTalkDone(ServerPlayer player, CampaignQuests.Step step) {
        // The step key combines quest id and step index, so only the first step of the Puffing Tom
        // quest hands out the ticket.
        if (step.key().equals("puffing_tom#0")) {
            giveTicket(player);
        }
    }

    /**
     * Redonne le billet a qui parle a Iceburg entre l'etape du Puffing Tom et les portes
     * de la Justice, s'il ne l'a plus.
     */
    public static void ensureTicket(ServerPlayer player, NpcRole role) {
        // Only Iceburg can reissue a lost ticket, and only while the campaign is enabled.
        if (role != NpcRole.ICEBURG || !Campaign.enabled()) {
            return;
        }
        int stage = Campaign.stage(player);
        // The window runs from just after the Puffing Tom step up to and including the Gates of
        // Justice step; before or after it, no ticket is reissued.
        if (stage > indexOf("puffing_tom")
                && stage <= indexOf("gates_of_justice")
                && !hasTicket(player)) {
            giveTicket(player);
        }
    }

    private static boolean hasTicket(Player player) {
        // Scans every inventory slot for at least one Sea Train ticket; the stack size does not
        // matter.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (player.m_150109_().m_8020_(i).m_150930_(RTLItems.SEA_TRAIN_TICKET.get())) {
                return true;
            }
        }
        return false;
    }

    private static void giveTicket(ServerPlayer player) {
        ItemStack ticket = new ItemStack(RTLItems.SEA_TRAIN_TICKET.get());
        // If the inventory cannot take the ticket, it is dropped at the player instead, so the
        // ticket is never silently lost.
        if (!player.m_150109_().m_36054_(ticket)) {
            player.m_36176_(ticket, false);
        }
        player.m_213846_(Component.m_237115_("roadtolaughtale.enies.ticket_given").m_130940_(ChatFormatting.AQUA));
    }

    /** Demasque le CP9 : cinematique, repliques, et les agents de Water 7 disparaissent. */
    public static void reveal(ServerPlayer player) {
        Campaign.setFlag(player, "cp9_revealed");
        RTLAdvancements.grantCp9Unmasked(player);
        ServerLevel level = player.m_284548_();
        // The office position may be null; cinematic forwards it as a nullable anchor.
        BlockPos office = StoryIslandLayout.npcSpot(level, StoryIsland.WATER_7, "iceburg");
        cinematic(player, "cp9_reveal", office);
        Voices.playSequence(player, VoiceLine.CP9_REVEAL, VoiceLine.LUCCI_REVEAL);
        player.m_213846_(Component.m_237115_("roadtolaughtale.enies.revealed")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        StoryIslandLayout.Placed water7 = StoryIslandLayout.of(level, StoryIsland.WATER_7);
        // The Water 7 CP9 NPCs are cleared only when the island layout is known and the player
        // stands in the overworld.
        if (water7 != null && level.m_46472_().equals(Level.f_46428_)) {
            // The search box is a square column of the island's radius around its centre, spanning
            // the full build height.
            AABB box = new AABB(water7.x() - water7.radius(), level.m_141937_(),
                    water7.z() - water7.radius(), water7.x() + water7.radius(),
                    level.m_151558_(), water7.z() + water7.radius());
            // Only story NPCs whose role is CP9 are caught; each gets a smoke puff and is then
            // removed from the world.
            for (var npc : level.m_6443_(StoryNpcEntity.class, box, e -> e.getRole().isCp9())) {
                level.m_8767_(ParticleTypes.f_123755_, npc.m_20185_(), npc.m_20186_() + 1.0,
                        npc.m_20189_(), 20, 0.3, 0.6, 0.3, 0.02);
                npc.m_146870_();
            }
        }
    }

    /** Cadeau de Franky : l'acte d'une caravelle et du bois d'Adam. */
    public static void frankysGift(ServerPlayer player) {
        // Gives the caravel deed and the Adam wood in turn, dropping any item that does not fit in
        // the inventory.
        for (ItemStack gift : new ItemStack[]{
                new ItemStack(RTLItems.SHIP_DEEDS.get(ShipType.CARAVEL).get()),
                new ItemStack(RTLItems.ADAM_WOOD.get())}) {
            if (!player.m_150109_().m_36054_(gift)) {
                player.m_36176_(gift, false);
            }
        }
        Voices.playSequence(player, VoiceLine.FRANKY_GIFT);
        player.m_213846_(Component.m_237115_("roadtolaughtale.enies.franky_gift").m_130940_(ChatFormatting.AQUA));
    }

    /**
     * Called per player, returning early unless the campaign is on, the player is not a spectator
     * and is in the overworld; then dispatches on the active step.
     */
    public static void tick(ServerPlayer player) {
        if (!Campaign.enabled() || player.m_5833_() || !player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            return;
        }
        CampaignQuests.Step step = Campaign.activeStep(player);
        if (step == null) {
            return;
        }
        ServerLevel level = player.m_284548_();
        if (step.kind() == CampaignQuests.Kind.FLAG && "w7_night".equals(step.flag())) {
            // Pres du bureau d'Iceburg, la scene n'a lieu que de nuit.
            BlockPos office = StoryIslandLayout.npcSpot(level, StoryIsland.WATER_7, "iceburg");
            // Outside the 64-block horizontal radius nothing happens, not even the wait hint.
            if (office == null || horizontal(player, office) >= NIGHT_REACH) {
                return;
            }
            // Day time modulo 24000 gives the time of the current day even after many days: 37000
            // becomes 13000, which counts as night.
            long time = Math.floorMod(level.m_46468_(), 24_000L);
            // Night runs from 13000 to 22999 inclusive; any other time only shows a throttled
            // reminder to wait.
            if (time < 13_000L || time >= 23_000L) {
                hint(player, level, "roadtolaughtale.enies.wait_night");
                return;
            }
            // The cinematic and voices play before the fact is recorded, in the same tick.
            cinematic(player, "water7_aqua_laguna", office);
            Voices.playSequence(player, VoiceLine.CP9_NIGHT);
            Campaign.onFact(player, "w7_night");
        } else if (step.kind() == CampaignQuests.Kind.FLAG && "gates_of_justice".equals(step.flag())) {
            // Franchir les portes de la Justice.
            BlockPos gates = StoryIslandLayout.npcSpot(level, StoryIsland.ENIES_LOBBY, "gates");
            // The player must be within 10 blocks horizontally and less than 6 blocks above or
            // below the gates marker.
            if (gates == null || horizontal(player, gates) >= GATES_REACH
                    || Math.abs(player.m_20186_() - gates.m_123342_()) >= 6) {
                return;
            }
            Voices.showTitle(player,
                    Component.m_237115_("roadtolaughtale.enies.gates_title")
                            .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                    Component.m_237115_("roadtolaughtale.enies.gates_subtitle")
                            .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                    10, 60, 20);
            // Recording the fact is expected to advance the step; the branch above is entered only
            // while this flag step is active.
            Campaign.onFact(player, "gates_of_justice");
        } else if (step.isBoss()) {
            // Boss steps are handled every tick while the step stays active, so a lost or killed
            // boss can be replaced.
            maintainBoss(player, level, step);
        }
    }

    /** Rappel d'etape, borne pour qu'une attente longue n'inonde pas l'action-bar. */
    private static void hint(ServerPlayer player, ServerLevel level, String key) {
        // Game time is compared because the hint must not be repeated more than once every 600
        // ticks, which is 30 seconds.
        long now = level.m_46467_();
        Long last = HINTED.get(player.m_20148_());
        // A time earlier than the stored one, as when world time is reset, also lets the hint
        // through, so it is not suppressed for a long stretch.
        if (last == null || now - last >= 600 || now < last) {
            HINTED.put(player.m_20148_(), now);
            player.m_5661_(Component.m_237115_(key)
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
    }

    /**
     * Horizontal distance from the player to the centre of the block, ignoring height; for example
     * a player at x=10.5, z=14.5 against block (10,10) is 4.0 away.
     */
    private static double horizontal(Player player, BlockPos pos) {
        double dx = player.m_20185_() - (pos.m_123341_() + 0.5);
        double dz = player.m_20189_() - (pos.m_123343_() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Fait apparaitre le boss CP9 de l'etage quand le joueur est dans la salle et
     * qu'aucun boss de cette etape lie a ce joueur n'est encore en vie.
     */
    private static void maintainBoss(ServerPlayer player, ServerLevel level, CampaignQuests.Step step) {
        // Returns early if the step has no known floor variant or marker, or if the check on the
        // marker position fails.
        Cp9Entity.Variant variant = bossOf(step.spot());
        BlockPos spot = StoryIslandLayout.npcSpot(level, StoryIsland.ENIES_LOBBY, step.spot());
        if (variant == null || spot == null || !level.m_143340_(spot)) {
            return;
        }
        // The room counts as a cylinder of radius 11 around the marker, from one block below it up
        // to, but not including, eight blocks above.
        boolean inRoom = horizontal(player, spot) <= ROOM_REACH
                && player.m_20186_() >= spot.m_123342_() - 1 && player.m_20186_() < spot.m_123342_() + 8;
        if (!inRoom) {
            return;
        }
        // The step key ties each spawned boss to this step so it can be recognised on later ticks.
        String key = step.key();
        // Un boss deja lie a cette etape et a ce joueur suffit.
        boolean alive = !level.m_6443_(Cp9Entity.class, new AABB(spot).m_82400_(48), e ->
                e.m_6084_() && CampaignWaves.owned(e, key, player)).isEmpty();
        // The owned-boss search covers 48 blocks around the marker, so a boss that chased the
        // player out of the room still counts and is not duplicated.
        if (alive) {
            return;
        }
        // createBoss may return null, and in that case nothing is spawned this tick.
        Cp9Entity boss = Cp9Entity.createBoss(level, spot, variant);
        if (boss == null) {
            return;
        }
        // The boss is tagged before it is added to the world, so the alive check on the next tick
        // already finds it.
        CampaignWaves.tag(boss, key, player, level.m_46467_());
        level.m_7967_(boss);
        boss.m_6710_(player);
        boss.onBossArrival();
    }

    // --- Le train ------------------------------------------------------------

    /** Lance le trajet en Sea Train depuis l'une des deux gares ; vrai si le trajet commence. */
    public static boolean useTicket(ServerPlayer player) {
        // Refused outside the overworld, or while a ride is already pending for this player.
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_) || RIDES.containsKey(player.m_20148_())) {
            return false;
        }
        ServerLevel level = player.m_284548_();
        BlockPos water7 = StoryIslandLayout.npcSpot(level, StoryIsland.WATER_7, "station");
        BlockPos enies = StoryIslandLayout.npcSpot(level, StoryIsland.ENIES_LOBBY, "station");
        // If either station marker is missing, the line cannot run and an action-bar message is
        // shown.
        if (water7 == null || enies == null) {
            player.m_5661_(Component.m_237115_("roadtolaughtale.enies.no_line"), true);
            return false;
        }
        Ride ride;
        // The Water 7 station is checked first, so a player within 24 blocks of both stations
        // rides to Enies Lobby.
        if (horizontal(player, water7) <= STATION_REACH) {
            ride = new Ride(StoryIsland.ENIES_LOBBY, enies);
        } else if (horizontal(player, enies) <= STATION_REACH) {
            ride = new Ride(StoryIsland.WATER_7, water7);
        } else {
            player.m_5661_(Component.m_237115_("roadtolaughtale.enies.not_at_station")
                    .m_130940_(ChatFormatting.YELLOW), true);
            return false;
        }
        // Registering the ride hands it to serverTick, which counts the ticks and teleports the
        // player on arrival.
        RIDES.put(player.m_20148_(), ride);
        // Blindness lasts 30 ticks longer than the ride, so the screen stays dark through the
        // teleport at tick 160.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, RIDE_TICKS + 30, 0, false, false)); // Cecite
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, RIDE_TICKS, 6, false, false));     // Lenteur
        player.m_6330_(SoundEvents.f_12355_.m_203334_(), SoundSource.AMBIENT, 0.8f, 1.6f);
        Voices.showTitle(player,
                Component.m_237115_("roadtolaughtale.enies.ride_title").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.m_237115_(ride.to == StoryIsland.ENIES_LOBBY
                        ? "roadtolaughtale.enies.ride_to_enies" : "roadtolaughtale.enies.ride_to_water_7")
                        .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                10, 80, 20);
        // Only the outbound trip to Enies Lobby plays the Puffing Tom voice line.
        if (ride.to == StoryIsland.ENIES_LOBBY) {
            Voices.playSequence(player, VoiceLine.PUFFING_TOM_RIDE);
        }
        return true;
    }

    /** Un feu allume pres du drapeau d'Enies Lobby le brule et valide {@code wg_flag_burned}. */
    public static void onIgnite(ServerPlayer player, BlockPos pos) {
        // Any fire placed outside the overworld, or with the campaign off, is ignored.
        if (!Campaign.enabled() || !player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            return;
        }
        CampaignQuests.Step step = Campaign.activeStep(player);
        // Only counts while the active step is the flag step waiting for wg_flag_burned.
        if (step == null || step.kind() != CampaignQuests.Kind.FLAG || !"wg_flag_burned".equals(step.flag())) {
            return;
        }
        ServerLevel level = player.m_284548_();
        BlockPos flag = StoryIslandLayout.npcSpot(level, StoryIsland.ENIES_LOBBY, "flag");
        if (flag == null) {
            return;
        }
        // Horizontal squared distance from the flag marker, compared with 6 squared to avoid a
        // square root.
        double dx = pos.m_123341_() - flag.m_123341_();
        double dz = pos.m_123343_() - flag.m_123343_();
        // The fire must also sit between 2 blocks below and 16 blocks above the marker.
        if (dx * dx + dz * dz > FLAG_REACH * FLAG_REACH
                || pos.m_123342_() < flag.m_123342_() - 2 || pos.m_123342_() > flag.m_123342_() + 16) {
            return;
        }
        // Repere les blocs de laine du drapeau autour du mat.
        List<BlockPos> cloth = new ArrayList<>();
        // Scans a 21 by 21 area, from 4 to 18 blocks above the marker, for wool blocks, which is
        // wider than the ignition radius so the whole cloth is caught.
        for (BlockPos p : BlockPos.m_121940_(flag.m_7918_(-10, 4, -10), flag.m_7918_(10, 18, 10))) {
            if (level.m_8055_(p).m_204336_(BlockTags.f_13089_)) {
                // The positions handed out while iterating this range are mutable and reused, so
                // each one is copied before it is kept.
                cloth.add(p.m_7949_());
            }
        }
        // A burn with no wool found is still queued; serverTick discards it on its next pass, but
        // the quest fact below is granted anyway.
        BURNS.add(new Burn(level.m_46472_(), cloth));
        level.m_5594_(null, flag, SoundEvents.f_11705_, SoundSource.BLOCKS, 1.5f, 0.7f);
        cinematic(player, "enies_lobby_flag", flag);
        Campaign.onFact(player, "wg_flag_burned");
        RTLAdvancements.grantFlagBurned(player);
        Voices.playSequence(player, VoiceLine.FLAG_BURNED);
        player.m_213846_(Component.m_237110_("roadtolaughtale.enies.flag_burned", player.m_5446_())
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        // The bounty rise happens in the same call that records the fact, after the cinematic and
        // voice line.
        raiseBounty(player, FLAG_BOUNTY);
        // Article de journal ; son echec n'arrete pas la quete.
        try {
            // The news article is optional; a runtime failure while posting it is only logged at
            // debug level.
            WorldEventLog.post(player.f_8924_, NewsEvent.custom(
                    Component.m_237110_("roadtolaughtale.news.enies_lobby.headline", player.m_5446_()),
                    Component.m_237110_("roadtolaughtale.news.enies_lobby.body", player.m_5446_()),
                    80));
        } catch (RuntimeException e) {
            RoadToLaughTale.LOGGER.debug("Journal : l'article d'Enies Lobby n'a pas pu paraitre.", e);
        }
    }

    /** Augmente la prime du joueur puis la synchronise. */
    private static void raiseBounty(ServerPlayer player, long amount) {
        // Players who cannot receive a bounty get neither the increase nor the message.
        if (!EntityStatsCapability.canReceiveBounty(player)) {
            return;
        }
        // The stats sync packet is sent right after the change, so the client shows the new
        // bounty.
        EntityStatsCapability.getLazy(player).ifPresent(props -> {
            props.alterBounty(amount, StatChangeSource.NATURAL);
            ModNetwork.sendTo(new SSyncEntityStatsPacket(player), player);
        });
        // The message carries the added amount, not the new total.
        player.m_213846_(Component.m_237110_("roadtolaughtale.wg.bounty_raised", amount)
                .m_130940_(ChatFormatting.RED));
    }

    /**
     * Advances the rides, then the burns, once per server tick, using iterators so that finished
     * entries can be removed while looping.
     */
    public static void serverTick(MinecraftServer server) {
        if (!RIDES.isEmpty()) {
            Iterator<Map.Entry<UUID, Ride>> it = RIDES.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Ride> entry = it.next();
                // Rides are looked up by UUID, so a player who logged out or died is dropped from
                // the map without being teleported.
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
                if (player == null || !player.m_6084_()) {
                    it.remove();
                    continue;
                }
                Ride ride = entry.getValue();
                // Counting starts at 1 on the first server tick after useTicket.
                ride.ticks++;
                // Sifflets et bruits de roulement pendant le trajet.
                if (ride.ticks == 30 || ride.ticks == 90 || ride.ticks == 140) {
                    player.m_6330_(SoundEvents.f_12355_.m_203334_(), SoundSource.AMBIENT, 0.6f, 1.7f);
                }
                // A rolling sound every 12 ticks, at ticks 12, 24, 36 and so on.
                if (ride.ticks % 12 == 0) {
                    player.m_6330_(SoundEvents.f_12070_, SoundSource.AMBIENT, 0.5f, 0.8f);
                }
                // A third sound every 20 ticks, offset to ticks 10, 30, 50 and so on, so it falls
                // between the others.
                if (ride.ticks % 20 == 10) {
                    player.m_6330_(SoundEvents.f_11917_, SoundSource.AMBIENT, 0.6f, 0.6f);
                }
                // At tick 160 (RIDE_TICKS) the ride ends.
                if (ride.ticks >= RIDE_TICKS) {
                    // The entry is removed before the teleport, so nothing fires twice even if the
                    // teleport triggers further events.
                    it.remove();
                    ServerLevel overworld = server.m_129783_();
                    // Always lands in the overworld at the centre of the destination station
                    // block, keeping the player's yaw and pitch.
                    player.m_8999_(overworld, ride.dest.m_123341_() + 0.5, ride.dest.m_123342_(),
                            ride.dest.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
                    // L'arrivee : un dernier sifflet et le message.
                    player.m_6330_(SoundEvents.f_12355_.m_203334_(), SoundSource.AMBIENT, 0.7f, 1.5f);
                    player.m_213846_(Component.m_237115_(ride.to == StoryIsland.ENIES_LOBBY
                            ? "roadtolaughtale.enies.arrived_enies" : "roadtolaughtale.enies.arrived_water_7")
                            .m_130944_(ChatFormatting.AQUA, ChatFormatting.ITALIC));
                }
            }
        }
        if (!BURNS.isEmpty()) {
            Iterator<Burn> it = BURNS.iterator();
            while (it.hasNext()) {
                Burn burn = it.next();
                // The level is looked up by the stored dimension key; a missing level or an empty
                // cloth list ends the burn at once.
                ServerLevel level = server.m_129880_(burn.dimension);
                // Flammes et fumee sur le drapeau, puis la laine restante est remplacee
                // au tick 60 ; l'incendie s'acheve au tick 80.
                if (level == null || burn.cloth.isEmpty()) {
                    it.remove();
                    continue;
                }
                burn.ticks++;
                // Every other tick, four randomly chosen cloth blocks get flames and smoke; the
                // same block may be picked more than once.
                if (burn.ticks % 2 == 0) {
                    for (int i = 0; i < 4; i++) {
                        // The random index is bounded by the list size, which the empty check
                        // above guarantees is at least 1.
                        BlockPos p = burn.cloth.get(level.f_46441_.m_188503_(burn.cloth.size()));
                        level.m_8767_(ParticleTypes.f_123744_, p.m_123341_() + 0.5, p.m_123342_() + 0.5,
                                p.m_123343_() + 0.5, 6, 0.4, 0.4, 0.4, 0.02);
                        level.m_8767_(ParticleTypes.f_123755_, p.m_123341_() + 0.5, p.m_123342_() + 1.0,
                                p.m_123343_() + 0.5, 2, 0.3, 0.3, 0.3, 0.02);
                    }
                }
                // Crepitement du feu.
                if (burn.ticks % 15 == 0) {
                    // The crackle always plays at the first cloth block found, every 15 ticks.
                    BlockPos p = burn.cloth.get(0);
                    level.m_5594_(null, p, SoundEvents.f_11936_, SoundSource.BLOCKS, 1.5f, 0.8f);
                }
                if (burn.ticks == 60) {
                    for (BlockPos p : burn.cloth) {
                        // Only blocks that are still wool are replaced, so cloth already removed
                        // or changed is left alone.
                        if (level.m_8055_(p).m_204336_(BlockTags.f_13089_)) {
                            // The hash depends on the world seed and on the block position, with y
                            // folded into z as y*31, so the pattern of holes is the same on every
                            // run of that world.
                            double h = RoadIslandLayout.hash01(level.m_7328_(), p.m_123341_(),
                                    p.m_123343_() + p.m_123342_() * 31, 1771);
                            // About 55 percent of the wool becomes air and the rest another block,
                            // and each change is sent to clients.
                            level.m_7731_(p, h < 0.55 ? Blocks.f_50016_.m_49966_() : Blocks.f_50109_.m_49966_(), 3);
                            level.m_8767_(ParticleTypes.f_123783_, p.m_123341_() + 0.5, p.m_123342_() + 0.5,
                                    p.m_123343_() + 0.5, 8, 0.4, 0.4, 0.4, 0.01);
                        }
                    }
                    level.m_5594_(null, burn.cloth.get(0), SoundEvents.f_11914_, SoundSource.BLOCKS, 1.2f, 0.7f);
                }
                // Burns last 80 ticks in total; after tick 60 they only show particles and sounds.
                if (burn.ticks >= 80) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Burns are not per-player, so they keep running after the player who started them is
     * forgotten.
     */
    public static void forget(UUID playerId) {
        RIDES.remove(playerId);
        HINTED.remove(playerId);
    }

    /**
     * The cinematic plays only when cinematics are enabled for the player's level; any runtime
     * error is logged at debug level and the caller goes on.
     */
    public static void cinematic(ServerPlayer player, String id, @Nullable BlockPos at) {
        try {
            if (Cinematics.enabled(player.m_9236_())) {
                Cinematics.play(player, RoadToLaughTale.id(id), at);
            }
        } catch (RuntimeException e) {
            RoadToLaughTale.LOGGER.debug("Cinematique {} impossible a jouer.", id, e);
        }
    }

    /**
     * A pending train trip, where ticks counts server ticks since the trip began.
     */
    private static final class Ride {
        /**
         * The destination island, which picks the arrival message and the ride subtitle.
         */
        final StoryIsland to;
        /**
         * The destination station marker; the player arrives at its block centre.
         */
        final BlockPos dest;
        int ticks;

        Ride(StoryIsland to, BlockPos dest) {
            this.to = to;
            this.dest = dest;
        }
    }

    /** Incendie en cours du drapeau : la dimension et les blocs de laine touches. */
    private static final class Burn {
        /**
         * The level is found by this key on each server tick, not held as a reference.
         */
        final ResourceKey<Level> dimension;
        /**
         * Copied wool positions found at ignition; they must not be empty for the burn to run.
         */
        final List<BlockPos> cloth;
        /**
         * Incremented each server tick, with effects at 60 and removal at 80.
         */
        int ticks;

        Burn(ResourceKey<Level> dimension, List<BlockPos> cloth) {
            this.dimension = dimension;
            this.cloth = cloth;
        }
    }
}
