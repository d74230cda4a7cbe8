package xyz.sysaro.roadtolaughtale.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.compat.BaseModFactions;
import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.news.NewsEvent;
import xyz.sysaro.roadtolaughtale.news.Rivals;
import xyz.sysaro.roadtolaughtale.news.WorldEventLog;
import xyz.sysaro.roadtolaughtale.ship.NpcShips;

/**
 * The crews answer. A player who lingers on an island held by a crew that
 * doesn't welcome him, or on a marine-held island with a high enough
 * bounty, sees the holder escalate: soldiers first, then a ship and
 * officers, then the captain himself. A declared vendetta additionally
 * sends periodic strikes at the player until it expires or diplomacy makes
 * peace. Nothing runs in creative, in spectator or outside the overworld.
 *
 * Vendettas are stored per player under PlayerPersisted, with timings
 * measured in world time; the arrival escalation is kept in memory only.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class Vendetta {
    private Vendetta() {}

    private static final String TAG = "RoadToLaughTaleVendetta";
    private static final String TAG_EJECT = "RoadToLaughTaleEject";
    private static final String TAG_HUNTER = "RoadToLaughTaleHunter";

    /** How long a vendetta lasts after its last declaration. */
    private static final long LASTS = 72_000L;
    /** Delay before the first squad lands, and how long an intruder's
     * presence is remembered after he leaves. */
    private static final long GRACE = 1_200L;

    private static final class Presence {
        String spot = "";
        int stage;
        long next;
        long seen;
    }

    /**
     * Keyed by player UUID and held in memory only. Logout and server stop clear it, so a
     * reconnect starts the escalation over.
     */
    private static final Map<UUID, Presence> PRESENT = new HashMap<>();

    private static boolean on(ServerLevel level) {
        // Everything here is off while OmpWorldCompat reports itself available, whatever the game
        // rule says.
        return RTLGameRules.bool(level, RTLGameRules.TERRITORIES) && !OmpWorldCompat.isAvailable();
    }

    /** Squad allegiance for a foe id. */
    private static String side(String foe) {
        if (foe.equals("marine")) return "marine";
        // Maps crew:X to X and any rival:* to rival. Everything else, including boss: foes, fights
        // as pirates.
        return foe.startsWith("crew:") ? foe.substring("crew:".length())
                : foe.startsWith("rival:") ? "rival" : "pirates";
    }

    private static Component name(MinecraftServer server, String foe) {
        if (foe.equals("marine")) return Component.m_237115_("roadtolaughtale.crew.marine");
        Legends.Crew crew = Territories.crew(foe);
        if (crew != null) return crew.name();
        if (foe.startsWith("boss:")) return Component.m_237115_("roadtolaughtale.boss." + foe.substring("boss:".length()));
        if (foe.startsWith("rival:")) {
            Rivals.Rival rival = Rivals.byId(server, foe.substring("rival:".length()));
            return rival == null ? Component.m_237113_(foe.substring("rival:".length())) : rival.name();
        }
        return Component.m_237113_(foe);
    }

    /** Captain first, then the members that have a mini-boss definition;
     * empty when the foe is unknown. */
    private static List<String> cast(String foe) {
        List<String> ids = new ArrayList<>();
        Legends.Crew crew = Territories.crew(foe);
        if (crew != null) {
            ids.add(crew.captain());
            for (Legends.Legend member : Legends.members(crew.id())) {
                if (member.id().equals(crew.captain())) continue;
                if (MiniBosses.byId(member.id()) != null) ids.add(member.id());
            }
        } else if (foe.startsWith("boss:") && MiniBosses.byId(foe.substring("boss:".length())) != null) {
            ids.add(foe.substring("boss:".length()));
        }
        return ids;
    }

    /** Spawns up to count NPC ships on water around the center, in at most
     * 12 tries. */
    private static void ship(ServerLevel level, BlockPos center, boolean marine, int count) {
        int put = 0;
        for (int tries = 0; tries < 12 && put < count; tries++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // Each placed ship pushes the next one further out. The third ship sits at 100 + 2 ×
            // 18 = 136 blocks.
            double x = center.m_123341_() + Math.cos(angle) * (100.0 + put * 18.0);
            double z = center.m_123343_() + Math.sin(angle) * (100.0 + put * 18.0);
            BlockPos sea = BlockPos.m_274561_(x, level.m_5736_() - 1, z);
            // A failed try still uses up one of the 12 tries, so fewer than count ships can
            // appear.
            if (!level.m_46805_(sea) || level.m_6425_(sea).m_76178_()) continue;
            if (NpcShips.spawn(level, x, z, marine ? 2 : 1) != null) put++;
        }
    }

    /** Does the holder want this player gone? Marines: only pirates with a
     * bounty of at least 30M; a hostile crew: anyone not allied and with
     * standing below 10. */
    private static boolean unwelcome(ServerPlayer player, String holder) {
        if (holder.equals("marine")) {
            return BaseModFactions.isPirate(player) && Career.bounty(player) >= 30_000_000L;
        }
        Legends.Crew crew = Territories.crew(holder);
        // Marine-held islands were handled above, so a crew with the id marine never counts as
        // hostile here.
        if (crew == null || crew.peaceful() || "marine".equals(crew.id())) return false;
        return !Diplomacy.allied(player, crew.id()) && Diplomacy.standing(player, crew.id()) < 10;
    }

    /** The arrival escalation, run every 5 s per player. */
    private static void press(ServerLevel level, ServerPlayer player, long now) {
        // Only overworld positions can resolve to a spot; elsewhere the player is treated as not
        // present.
        IslandArrivals.Spot spot = player.m_9236_().m_46472_().equals(Level.f_46428_)
                ? IslandArrivals.at(level, player.m_146903_(), player.m_146907_()) : null;
        Presence presence = PRESENT.get(player.m_20148_());

        String holder = spot == null ? "" : Territories.holder(level.m_7654_(), spot.id());
        if (spot == null || player.m_7500_() || player.m_5833_() || !unwelcome(player, holder)) {
            // Not here / not wanted: intruder status decays, a return
            // after silence starts the escalation over.
            if (presence != null && now - presence.seen > GRACE) PRESENT.remove(player.m_20148_());
            return;
        }
        // Moving to another unwelcoming spot restarts at stage 0 with a fresh grace period.
        if (presence == null || !presence.spot.equals(spot.id())) {
            presence = new Presence();
            presence.spot = spot.id();
            presence.next = now + GRACE;
            PRESENT.put(player.m_20148_(), presence);
        }
        presence.seen = now;
        // Stage 3 means the escalation is finished; the entry is kept only so decay can clear it.
        if (now < presence.next || presence.stage >= 3) return;

        boolean marine = holder.equals("marine");
        String side = side(holder);
        Component who = name(level.m_7654_(), holder);
        int era = WorldEra.level(level.m_7654_());
        BlockPos here = player.m_20183_();
        List<String> cast = cast(holder);
        boolean capital = Territories.isCapital(holder, spot.id());

        if (presence.stage == 0) {
            // Stage 0: a squad lands.
            Territories.squad(level, side, here, 4 + era / 3, 4_800);
            player.m_213846_(Component.m_237110_("roadtolaughtale.eject.soldiers", who, spot.name())
                    .m_130940_(ChatFormatting.RED));
            // Stages land GRACE, then 3,600 and then 4,800 ticks apart. Checks run every 100
            // ticks, so each stage can come up to 99 ticks late.
            presence.next = now + 3_600L;
        } else if (presence.stage == 1) {
            // Stage 1: a ship, up to two officers and a second squad.
            ship(level, here, marine, 1);
            int officers = 0;
            // Starts at 1 to skip the captain and tries each member once. Members whose landing or
            // spawn fails are passed over, so fewer than two officers can come.
            for (int i = 1; i < cast.size() && officers < 2; i++) {
                BlockPos at = Territories.landing(level, here, 26.0 + officers * 4.0);
                if (at != null && Territories.hunter(level, cast.get(i), at, side, 9_600) != null) officers++;
            }
            Territories.squad(level, side, here, 4 + era / 3, 6_000);
            ScreenFx.card(player, who, Component.m_237115_("roadtolaughtale.eject.crew.card"), 0xE8443A, 100);
            player.m_213846_(Component.m_237110_("roadtolaughtale.eject.crew", who, spot.name())
                    .m_130940_(ChatFormatting.RED));
            level.m_5594_(null, here, RTLSounds.WAR_HORN.get(), SoundSource.HOSTILE, 48.0f, 0.9f);
            presence.next = now + 4_800L;
        } else {
            // Stage 2: the captain lands himself unless this is the
            // holder's capital; more ships and a last squad.
            Mob chief = null;
            // The captain stays home when the island is the holder's capital. An unknown foe has
            // an empty cast and sends no captain.
            if (!capital && !cast.isEmpty()) {
                BlockPos at = Territories.landing(level, here, 28.0);
                if (at != null) chief = Territories.hunter(level, cast.get(0), at, side, 14_400);
            }
            // A third ship comes only when the captain actually landed.
            ship(level, here, marine, chief == null ? 2 : 3);
            Territories.squad(level, side, here, 5 + era / 3, 7_200);
            if (chief != null) {
                // Tagged so that killing him wins the island for this player.
                chief.getPersistentData().m_128359_(TAG_EJECT,
                        player.m_20148_() + "|" + spot.id() + "|" + holder);
                ScreenFx.card(player, chief.m_5446_(), Component.m_237115_("roadtolaughtale.eject.chief.card"),
                        0xB3122A, 120);
                player.m_213846_(Component.m_237110_("roadtolaughtale.eject.chief", chief.m_5446_(), spot.name())
                        .m_130940_(ChatFormatting.DARK_RED));
            } else {
                player.m_213846_(Component.m_237110_("roadtolaughtale.eject.fleet", who, spot.name())
                        .m_130940_(ChatFormatting.DARK_RED));
            }
            level.m_5594_(null, here, RTLSounds.WAR_HORN.get(), SoundSource.HOSTILE, 64.0f, 0.7f);
        }
        presence.stage++;
    }

    /* ------------------------------------------------------------------ */
    /*                         The vendetta itself                         */
    /* ------------------------------------------------------------------ */

    private static CompoundTag all(ServerPlayer player) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(TAG);
    }

    private static void store(ServerPlayer player, CompoundTag all) {
        // Both levels are written back, so a PlayerPersisted compound that didn't exist yet ends
        // up attached to the player data.
        CompoundTag kept = player.getPersistentData().m_128469_("PlayerPersisted");
        kept.m_128365_(TAG, all);
        player.getPersistentData().m_128365_("PlayerPersisted", kept);
    }

    /** Declares or renews a vendetta. Standing with the crew drops to at
     * most -25; a renewal extends the duration, keeps the highest heat and
     * never delays the next strike. Only fresh declarations make the news. */
    public static void declare(ServerPlayer player, String foe, int heat) {
        ServerLevel level = player.m_284548_();
        // Ids starting with player: never hold a vendetta.
        if (foe.isEmpty() || foe.startsWith("player:") || !on(level)) return;
        Legends.Crew crew = Territories.crew(foe);
        if (crew != null && crew.peaceful()) return; // Peaceful crews never hold a vendetta.
        if (crew != null && Diplomacy.standing(player, crew.id()) > -25) {
            // Moves standing to exactly -25. For example, standing 10 shifts by -35. Standing
            // already at or below -25 is left alone.
            Diplomacy.shift(player, crew.id(), -25 - Diplomacy.standing(player, crew.id()));
        }
        long now = level.m_46467_();
        CompoundTag all = all(player);
        CompoundTag one = all.m_128469_(foe);
        // Freshness is read from the container itself, not from the compound fetched above. That
        // compound is put back at the next step so a new entry is kept.
        boolean fresh = !all.m_128441_(foe);
        one.m_128356_("Until", now + LASTS);
        // On renewal the earlier strike time wins. With Next at now + 1,000 it stays there; with
        // Next at now + 5,000 it drops to now + 3,600.
        one.m_128356_("Next", fresh ? now + 3_600L : Math.min(one.m_128454_("Next"), now + 3_600L));
        one.m_128405_("Heat", Math.max(one.m_128451_("Heat"), heat));
        all.m_128365_(foe, one);
        store(player, all);
        Component who = name(level.m_7654_(), foe);
        player.m_213846_(Component.m_237110_(fresh
                ? "roadtolaughtale.vendetta.declared" : "roadtolaughtale.vendetta.renewed", who)
                .m_130940_(ChatFormatting.DARK_RED));
        if (fresh) WorldEventLog.post(level.m_7654_(), NewsEvent.custom(
                Component.m_237110_("roadtolaughtale.vendetta.news.h", who, player.m_7755_()),
                Component.m_237110_("roadtolaughtale.vendetta.news.b", who, player.m_7755_()), 50));
    }

    /** One strike of a vendetta: a squad sized by heat and era, from heat 2
     * an officer, and ships offshore. */
    private static void strike(ServerLevel level, ServerPlayer player, String foe, int heat) {
        String side = side(foe);
        BlockPos here = player.m_20183_();
        int era = WorldEra.level(level.m_7654_());
        // With heat 2 and era 4, 3 + 2 + 1 = 6 soldiers; never more than 8.
        int count = Math.min(8, 3 + heat + era / 3);
        int landed = Territories.squad(level, side, here, count, 3_600);
        // From heat 2 a random officer leads; from heat 4, or when there is
        // no officer, the captain himself.
        List<String> cast = cast(foe);
        Mob officer = null;
        if (heat >= 2 && !cast.isEmpty()) {
            String pick = heat >= 4 || cast.size() == 1
                    ? cast.get(0) : cast.get(1 + level.f_46441_.m_188503_(cast.size() - 1));
            BlockPos at = Territories.landing(level, here, 24.0);
            if (at != null) {
                officer = Territories.hunter(level, pick, at, side, 7_200);
                if (officer != null) officer.getPersistentData().m_128359_(TAG_HUNTER, foe);
            }
            // Landed counts soldiers plus the officer. When it stays 0 the ships still sail, but
            // the card, message and horn are skipped.
            if (officer != null) landed++;
        }
        // Ships offshore: two from heat 3.
        ship(level, here, foe.equals("marine"), heat >= 3 ? 2 : 1);
        if (landed == 0) return;
        Component who = name(level.m_7654_(), foe);
        ScreenFx.card(player, who, Component.m_237115_("roadtolaughtale.vendetta.strike.card"), 0xB3122A, 90);
        player.m_213846_(Component.m_237110_(officer != null
                ? "roadtolaughtale.vendetta.strike.led" : "roadtolaughtale.vendetta.strike",
                who, officer == null ? Component.m_237119_() : officer.m_5446_())
                .m_130940_(ChatFormatting.DARK_RED));
        level.m_5594_(null, here, RTLSounds.WAR_HORN.get(), SoundSource.HOSTILE, 32.0f, 1.0f);
    }

    private static void hunt(ServerLevel level, ServerPlayer player, long now) {
        CompoundTag all = all(player);
        if (all.m_128456_()) return;
        boolean changed = false;
        // Iterates over a copy of the keys because expired or pacified entries are removed inside
        // the loop.
        for (String foe : new ArrayList<>(all.m_128431_())) {
            CompoundTag one = all.m_128469_(foe);
            // Expiry, or peace through diplomacy (allied or non-negative
            // standing), ends the vendetta.
            Legends.Crew crew = Territories.crew(foe);
            boolean peace = crew != null
                    && (Diplomacy.allied(player, crew.id()) || Diplomacy.standing(player, crew.id()) >= 0);
            // Expiry and peace are checked before the creative, dimension and cinematic skips, so
            // a vendetta still ends while the player can't be struck. Only foes that
            // Territories.crew resolves can end by peace; the others only expire.
            if (now > one.m_128454_("Until") || peace) {
                all.m_128473_(foe);
                changed = true;
                player.m_213846_(Component.m_237110_(peace
                        ? "roadtolaughtale.vendetta.peace" : "roadtolaughtale.vendetta.over",
                        name(level.m_7654_(), foe)).m_130940_(ChatFormatting.GREEN));
                if (!peace) Saga.mark(player, "hunted");
                continue;
            }
            // A skipped strike leaves Next untouched, so it fires at the first check where the
            // player can be struck again.
            if (now < one.m_128454_("Next") || player.m_7500_() || player.m_5833_()) continue;
            if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) continue;
            if (Cinematics.isPlaying(player)) continue;

            int heat = one.m_128451_("Heat");
            strike(level, player, foe, heat);
            // Each strike raises heat by one, capped at 5. The next strike comes 7,200 to 11,999
            // ticks later, 6 to 10 minutes.
            one.m_128405_("Heat", Math.min(5, heat + 1));
            one.m_128356_("Next", now + 7_200L + level.f_46441_.m_188503_(4_800));
            all.m_128365_(foe, one);
            changed = true;
        }
        if (changed) store(player, all);
    }

    /** Active vendettas with the minutes remaining. */
    public static List<Component> lines(ServerPlayer player) {
        List<Component> lines = new ArrayList<>();
        CompoundTag all = all(player);
        long now = player.m_284548_().m_46467_();
        for (String foe : all.m_128431_()) {
            // Ticks left divided by 1,200 gives whole minutes. A full 72,000 shows as 60.
            long left = Math.max(0L, all.m_128469_(foe).m_128454_("Until") - now);
            lines.add(Component.m_237110_("roadtolaughtale.vendetta.line",
                    name(player.f_8924_, foe), left / 1_200L).m_130940_(ChatFormatting.DARK_RED));
        }
        return lines;
    }

    /** Debug: lift every vendetta and reset presence. */
    public static int debugPeace(ServerPlayer player) {
        // The count is read before the data is replaced with an empty compound.
        int count = all(player).m_128440_();
        store(player, new CompoundTag());
        PRESENT.remove(player.m_20148_());
        return count;
    }

    /** Debug: make every vendetta and the arrival escalation fire on the
     * next check. */
    public static int debugNow(ServerPlayer player) {
        CompoundTag all = all(player);
        for (String foe : all.m_128431_()) {
            CompoundTag one = all.m_128469_(foe);
            one.m_128356_("Next", 0L);
            all.m_128365_(foe, one);
        }
        store(player, all);
        Presence presence = PRESENT.get(player.m_20148_());
        if (presence != null) presence.next = 0L;
        // The presence counts as one more entry when it exists.
        return all.m_128440_() + (presence == null ? 0 : 1);
    }

    /** Every 100 ticks per player, while territories are enabled. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Fires once per 100 ticks, every 5 s at 20 ticks per second; the remainder only picks
        // which tick of the cycle runs.
        if (player.f_19797_ % 100 != 57 || !on(player.m_284548_())) return;
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        try {
            press(level, player, now);
            hunt(level, player, now);
        } catch (RuntimeException e) {
            RoadToLaughTale.LOGGER.error("Vendetta : erreur pour {}", player.m_36316_().getName(), e);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PRESENT.remove(event.getEntity().m_20148_());
    }

    /** The in-memory escalation doesn't outlive the server; persisted
     * vendettas stay on PlayerPersisted. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PRESENT.clear();
    }

    /** Killing a tagged hunter earns the captain-defeat reward; killing an
     * ejecting chief also wins the island for a while and draws a vendetta
     * from its holder. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag data = dead.getPersistentData();
        boolean eject = data.m_128441_(TAG_EJECT);
        if (!eject && !data.m_128441_(TAG_HUNTER)) return;
        // Credit the killing player, or else whoever last hurt the hunter.
        ServerPlayer winner = event.getSource().m_7639_() instanceof ServerPlayer p ? p
                : dead.m_21232_() instanceof ServerPlayer killer ? killer : null;
        if (winner == null) return;

        MiniBosses.Def def = MiniBosses.byId(data.m_128461_("RoadToLaughTaleMiniBoss"));
        // Any tagged hunter with a mini-boss definition pays the captain-defeat reward, not only
        // ejecting chiefs.
        if (def != null) Career.onCaptainDefeated(level, winner, def, dead, true);

        if (!eject) return;
        // Fewer than three parts means the tag can't be used, and the island step is dropped. The
        // reward above has already been paid.
        String[] parts = data.m_128461_(TAG_EJECT).split("\\|", 3);
        if (parts.length < 3) return;
        // The island is granted to the winner for a while.
        Territories.grant(winner, parts[1], level.m_46467_() + 12_000L);
        winner.m_213846_(Component.m_237110_("roadtolaughtale.eject.won", dead.m_5446_(),
                Territories.spotName(parts[1])).m_130940_(ChatFormatting.GOLD));
        // No further escalation from this presence.
        Presence presence = presence(winner);
        // Stage 3 stops any further escalation from press until this presence decays or the player
        // moves to another spot.
        if (presence != null) presence.stage = 3;
        // The holder now declares a vendetta on the winner.
        declare(winner, parts[2], 2);
    }

    @Nullable
    static Presence presence(ServerPlayer player) {
        return PRESENT.get(player.m_20148_());
    }
}
