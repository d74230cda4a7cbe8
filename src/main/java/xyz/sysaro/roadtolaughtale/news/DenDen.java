/*
 * Builds the Den Den Mushi screen's data and carries out its buttons. open gathers the caller's
 * berries, faction, crew counts and fleet eligibility, then up to four Emperor contacts, a wanted
 * board sorted by bounty, the known territories and the newest news into one compound tag, and
 * sends it through ShipNetwork. act plays a sound, dispatches the pressed button to Crew,
 * NpcShips, WorldPulse, the Emperor handler or the crew ring, and then calls open again so the
 * screen shows the new state. The Emperor help request shares one timestamp, kept in the player's
 * persistent data under TAG_HELP.
 */
package xyz.sysaro.roadtolaughtale.news;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.compat.BaseModFactions;
import xyz.sysaro.roadtolaughtale.compat.BaseModFruits;
import xyz.sysaro.roadtolaughtale.items.BabyDenDenMushiItem;
import xyz.sysaro.roadtolaughtale.items.WeaponTargets;
import xyz.sysaro.roadtolaughtale.life.Berries;
import xyz.sysaro.roadtolaughtale.life.Crew;
import xyz.sysaro.roadtolaughtale.ship.NpcShips;
import xyz.sysaro.roadtolaughtale.ship.ShipNetwork;
import xyz.sysaro.roadtolaughtale.world.Career;
import xyz.sysaro.roadtolaughtale.world.Diplomacy;
import xyz.sysaro.roadtolaughtale.world.Legends;
import xyz.sysaro.roadtolaughtale.world.MiniBosses;
import xyz.sysaro.roadtolaughtale.world.Territories;
import xyz.pixelatedw.mineminenomi.api.factions.MarineRank;

/**
 * The Den Den Mushi screen: builds its data from the live world, sends it to the client
 * and handles the buttons pressed on it.
 */
public final class DenDen {

    /** Berries paid to an Emperor as tribute. */
    public static final long TRIBUTE = 100_000L;
    /** Berries paid to seal an alliance with an Emperor. */
    public static final long ALLIANCE = 500_000L;

    /**
     * Key inside the player's "PlayerPersisted" compound that holds the time of the last Emperor
     * help request; the help branch of emperor both reads it and writes it.
     */
    private static final String TAG_HELP = "RoadToLaughTaleDenDenHelp";

    private DenDen() {
    }

    /**
     * Turns a chat component into its JSON string form so it can be stored as a plain string entry
     * of the tag.
     */
    private static String json(Component text) {
        return Component.Serializer.m_130703_(text);
    }

    /** Everything the screen shows, computed fresh from the live world. */
    public static void open(ServerPlayer player, boolean tv) {
        MinecraftServer server = player.f_8924_;
        CompoundTag data = new CompoundTag();
        data.m_128379_("Tv", tv);
        data.m_128356_("Berries", Berries.get(player));
        data.m_128379_("Marine", BaseModFactions.isMarine(player));
        data.m_128379_("Pirate", BaseModFactions.isPirate(player));
        data.m_128405_("CrewCount", Crew.count(player));
        // CrewMax is a fixed 8 sent to the screen; it is not read from Crew.
        data.m_128405_("CrewMax", 8);
        data.m_128405_("CrewAway", Crew.away(player));
        // Only the number of crew within a radius of 48.0 is sent, not the crew themselves.
        data.m_128405_("CrewNear", Crew.near(player, 48.0).size());
        data.m_128405_("X", player.m_146903_());
        data.m_128405_("Z", player.m_146907_());
        // A fleet needs a 500,000,000 bounty, an Emperor's title or at least a Commodore's rank.
        data.m_128379_("CanFleet", Career.bounty(player) >= 500_000_000L
                || Rivals.isPlayerEmperor(player)
                || Career.rank(Career.loyalty(player)).ordinal() >= MarineRank.COMMODORE.ordinal());
        data.m_128379_("HasFleet", NpcShips.getPlayerEscort(player) != null);
        // Because act reopens the screen with tv false after every button, an Emperor sees this
        // greeting again on each press.
        if (Rivals.isPlayerEmperor(player) && !tv) {
            player.m_5661_(Component.m_237110_("roadtolaughtale.dendendmushi.emperor_greet", player.m_7755_())
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
        }

        // The Emperor crews the player can call.
        ListTag contacts = new ListTag();
        // Legends Emperor crews are added first and are not capped, so when there are already four
        // or more of them, the rival loop below adds nothing.
        for (Legends.Crew c : Legends.crews()) {
            if (!c.emperor()) {
                continue;
            }
            CompoundTag t = new CompoundTag();
            t.m_128359_("Id", c.id());
            t.m_128359_("Name", json(c.name()));
            t.m_128359_("Captain", json(Component.m_237115_("roadtolaughtale.boss." + c.captain())));
            t.m_128405_("Standing", Diplomacy.standing(player, c.id()));
            t.m_128379_("Ally", Diplomacy.allied(player, c.id()));
            t.m_128379_("Betrayed", Diplomacy.betrayed(player, c.id()));
            contacts.add(t);
        }

        // Emperor rivals fill the remaining contact slots, up to four contacts in all.
        for (Rivals.Rival r : Rivals.all(server)) {
            // Rivals only fill slots while fewer than four contacts exist; for example, two
            // Emperor crews leave room for two rivals. The "rival:" prefix keeps their Diplomacy
            // keys apart from Legends crew ids, and the captain field simply repeats the rival's
            // name.
            if (r.emperor && contacts.size() < 4) {
                CompoundTag t = new CompoundTag();
                t.m_128359_("Id", "rival:" + r.id);
                t.m_128359_("Name", json(r.name()));
                t.m_128359_("Captain", json(r.name()));
                t.m_128405_("Standing", Diplomacy.standing(player, "rival:" + r.id));
                t.m_128379_("Ally", Diplomacy.allied(player, "rival:" + r.id));
                t.m_128379_("Betrayed", Diplomacy.betrayed(player, "rival:" + r.id));
                contacts.add(t);
            }
        }
        data.m_128365_("Contacts", contacts);

        // The wanted board: pirate bosses with a bounty plus all rivals, highest bounty first.
        record Wanted(Component name, long bounty, Component crew, Component detail) {
        }
        List<Wanted> board = new ArrayList<>();
        for (MiniBosses.Def d : MiniBosses.all()) {
            long b = Legends.bounty(d);
            // Bosses that are already listed as rivals are skipped here.
            if (d.entity().contains("pirate") && !"rival".equals(d.id()) && b > 0
                    && Rivals.byId(server, d.id()) == null) {
                Legends.Crew c = Legends.crewOf(d.id());
                MutableComponent line = Component.m_237119_();
                Component fruit = BaseModFruits.name(d.id());
                Component haki = Legends.hakiLine(d.id());
                // The detail line joins fruit and haki with " · " only when both exist; with
                // neither, it stays an empty component.
                if (fruit != null) {
                    line.m_7220_(fruit);
                }
                if (haki != null) {
                    line.m_130946_(fruit != null ? " · " : "").m_7220_(haki);
                }
                // Bosses without a Legends crew show their place as the crew column instead.
                board.add(new Wanted(MiniBosses.name(d), b,
                        c == null ? Component.m_237115_(d.place()) : c.name(), line));
            }
        }
        for (Rivals.Rival r : Rivals.all(server)) {
            MutableComponent line = Component.m_237119_();
            if (!r.fruit.isEmpty()) {
                line.m_7220_(Component.m_237115_("item.mineminenomi." + r.fruit));
            }
            Component haki = Rivals.hakiLine(r);
            if (haki != null) {
                line.m_130946_(r.fruit.isEmpty() ? "" : " · ").m_7220_(haki);
            }
            // The fleet note shows fleet() + 1, so a fleet() of 2 is displayed as 3. Its separator
            // is chosen from the text built so far, which works whether a fruit, a haki line or
            // nothing came before.
            if (r.fleet() > 0) {
                line.m_130946_(line.getString().isEmpty() ? "" : " · ")
                        .m_7220_(Component.m_237110_("roadtolaughtale.denden.fleet", r.fleet() + 1));
            }
            board.add(new Wanted(r.name(), r.bounty,
                    Component.m_237110_("roadtolaughtale.denden.rival", r.level()), line));
        }
        // The swapped arguments sort by bounty from high to low; List.sort is stable, so equal
        // bounties keep the order in which they were added, bosses before rivals.
        board.sort((a, b) -> Long.compare(b.bounty, a.bounty));
        ListTag wantedTag = new ListTag();
        // Only the 60 highest bounties after sorting are sent.
        for (int i = 0; i < Math.min(60, board.size()); i++) {
            Wanted w = board.get(i);
            CompoundTag t = new CompoundTag();
            t.m_128359_("Name", json(w.name));
            t.m_128359_("Bounty", Legends.berries(w.bounty));
            t.m_128359_("Crew", json(w.crew));
            t.m_128359_("Detail", json(w.detail));
            wantedTag.add(t);
        }
        data.m_128365_("Wanted", wantedTag);

        // The chart: who holds what on this world's map.
        ListTag land = new ListTag();
        // Holder values are strings such as "player:" plus a UUID. The exact match against the
        // caller's own prefix is tested before the generic "player:" check, so the caller's land
        // is marked "me"; any holder not matched by a rule falls through to "crew".
        String mePrefix = "player:" + player.m_20148_();
        for (Map.Entry<String, String> e : Territories.known(server).entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Spot", json(Territories.spotName(e.getKey())));
            t.m_128359_("Holder", json(Territories.holderName(server, e.getKey())));
            t.m_128359_("Kind", mePrefix.equals(e.getValue()) ? "me"
                    : e.getValue().startsWith("player:") ? "player"
                    : e.getValue().startsWith("rival:") ? "rival"
                    : "marine".equals(e.getValue()) ? "marine" : "crew");
            land.add(t);
        }
        data.m_128365_("Lands", land);

        // The newspaper: the newest pending events first, at most 14.
        ListTag news = new ListTag();
        List<NewsEvent> pending = WorldEventLog.get(server).pendingEvents();
        // The loop stops at 14 entries or when the list runs out; an empty pending list sends an
        // empty News list.
        for (int i = pending.size() - 1; i >= 0 && news.size() < 14; i--) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Head", json(pending.get(i).headline()));
            t.m_128359_("Body", json(pending.get(i).body()));
            news.add(t);
        }
        data.m_128365_("News", news);

        ShipNetwork.sendTo(player, new ShipNetwork.OpenDenDen(data));
    }

    /**
     * Every message key gets the "roadtolaughtale.denden." prefix, and the whole message takes one
     * color.
     */
    private static void say(ServerPlayer p, String key, ChatFormatting color, Object... args) {
        p.m_213846_(Component.m_237110_("roadtolaughtale.denden." + key, args).m_130940_(color));
    }

    /** Every button of the screen goes through here. */
    public static void act(ServerPlayer p, String action, String arg) {
        // The sound plays before dispatch, so it also plays for unknown actions.
        p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_12210_.m_203334_(),
                SoundSource.PLAYERS, 0.8f, 1.4f);
        switch (action) {
            case "crew.follow", "crew.guard" -> {
                // substring(5) drops "crew." and leaves "follow" or "guard". When at least one
                // crewmate heard, the full action is used as the message key and the count is
                // passed into it.
                int heard = Crew.order(p, action.substring(5));
                say(p, heard == 0 ? "crew.nobody" : action,
                        heard == 0 ? ChatFormatting.GRAY : ChatFormatting.AQUA, heard);
            }
            // The argument 3L is passed whether foraging worked or not.
            case "crew.forage" -> say(p, Crew.forage(p) ? "crew.forage" : "crew.nobody",
                    ChatFormatting.AQUA, 3L);
            case "crew.sail" -> {
                // The argument holds the target coordinates as "x z".
                String[] xz = arg.trim().split("\\s+");
                try {
                    int x = Integer.parseInt(xz[0]);
                    int z = Integer.parseInt(xz[1]);
                    int heard = Crew.sail(p, x, z);
                    say(p, heard == 1 ? "crew.sail"
                            : heard == 0 ? "crew.sail.no_ship"
                            : heard == -2 ? "crew.sail.helm" : "crew.nobody",
                            heard == 1 ? ChatFormatting.AQUA : ChatFormatting.GRAY, x, z);
                } catch (RuntimeException badCoords) {
                    say(p, "crew.sail.bad", ChatFormatting.GRAY);
                }
            }
            // For these actions, arg carries the crew id.
            case "tribute", "ally", "help" -> emperor(p, action, arg);
            case "mission" -> {
                // Short-circuiting means non-Marines get "mission.none" without WorldPulse.mission
                // ever being called; Marines get it only when mission returns false.
                if (!BaseModFactions.isMarine(p) || !WorldPulse.mission(p)) {
                    say(p, "mission.none", ChatFormatting.GRAY);
                }
            }
            case "fleet.summon" -> {
                boolean ok = NpcShips.summonPlayerEscort(p);
                say(p, ok ? "fleet.summoned" : "fleet.cannot",
                        ok ? ChatFormatting.GOLD : ChatFormatting.GRAY);
            }
            case "fleet.dismiss" -> {
                boolean ok = NpcShips.dismissPlayerEscort(p);
                say(p, ok ? "fleet.dismissed" : "fleet.none",
                        ok ? ChatFormatting.YELLOW : ChatFormatting.GRAY);
            }
            case "ring" -> ring(p);
            // Unknown actions change nothing but still get the sound and the refresh.
            default -> {
            }
        }
        open(p, false); // refresh the screen after the action
    }

    private static void emperor(ServerPlayer p, String action, String crewId) {
        Legends.Crew emperor = Legends.crew(crewId);
        // Unknown ids and non-Emperor crews are ignored without a message.
        if (emperor == null || !emperor.emperor()) {
            return;
        }
        Component captain = Component.m_237115_("roadtolaughtale.boss." + emperor.captain());
        // Betrayal is checked before any payment and blocks tribute, alliance and help alike.
        if (Diplomacy.betrayed(p, crewId)) {
            say(p, "betrayed", ChatFormatting.DARK_RED, captain);
            return;
        }
        switch (action) {
            case "tribute" -> {
                // When p.m_7500_() is true, the payment is skipped; otherwise Berries.take must
                // succeed, or nothing else happens.
                if (!p.m_7500_() && !Berries.take(p, TRIBUTE)) {
                    say(p, "poor", ChatFormatting.GRAY, Legends.berries(TRIBUTE));
                    return;
                }
                // Tribute shifts standing by 10, and the value returned by shift is shown to the
                // player.
                int rep = Diplomacy.shift(p, crewId, 10);
                say(p, "tribute.paid", ChatFormatting.GOLD, captain, rep);
            }
            case "ally" -> {
                // Asking again when already allied returns silently, with no charge.
                if (Diplomacy.allied(p, crewId)) {
                    return;
                }
                // Standing is checked before money is taken, so a player at 29 is refused and pays
                // nothing.
                if (Diplomacy.standing(p, crewId) < 30) {
                    say(p, "ally.refused", ChatFormatting.YELLOW, captain, 30);
                    return;
                }
                if (!p.m_7500_() && !Berries.take(p, ALLIANCE)) {
                    say(p, "poor", ChatFormatting.GRAY, Legends.berries(ALLIANCE));
                    return;
                }
                Diplomacy.ally(p, emperor);
                say(p, "ally.sealed", ChatFormatting.GREEN, captain, emperor.name());
                ScreenFx.card(p, emperor.name(),
                        Component.m_237115_("roadtolaughtale.denden.ally.card"), 0x6FCF6F, 110);
            }
            // Only "help" can reach this default, since act routes just tribute, ally and help
            // here.
            default -> {
                if (!Diplomacy.allied(p, crewId)) {
                    say(p, "help.not_ally", ChatFormatting.GRAY, captain);
                    return;
                }
                // The compound is read, changed and written back under the same key, so the
                // timestamp is kept even when the read returned a new, empty compound.
                CompoundTag kept = p.getPersistentData().m_128469_("PlayerPersisted");
                long now = p.m_9236_().m_46467_();
                // A difference of less than 6,000 blocks the request, and the absolute value also
                // blocks it when the stored time is ahead of now. For example, stored 10,000 with
                // now 15,000 gives 5,000, so the player waits; at 16,000 the request passes.
                if (kept.m_128441_(TAG_HELP) && Math.abs(now - kept.m_128454_(TAG_HELP)) < 6_000L) {
                    say(p, "help.wait", ChatFormatting.GRAY, captain);
                    return;
                }
                // The time is stored before Crew.lend runs, so a call where no one came still
                // starts the wait.
                kept.m_128356_(TAG_HELP, now);
                p.getPersistentData().m_128365_("PlayerPersisted", kept);
                int came = Crew.lend(p, 3, 2_400);
                // The "help.sent" or "help.none" key is chosen by whether lend returned a positive
                // count, and that count is passed into the message.
                say(p, came > 0 ? "help.sent" : "help.none", ChatFormatting.GREEN, captain, came);
            }
        }
    }

    /** Rings every online crewmate of the caller. */
    private static void ring(ServerPlayer caller) {
        int reached = 0;
        // Every online player except the caller and anyone not in the same crew, as judged by
        // WeaponTargets.sameCrew, is rung.
        for (ServerPlayer other : caller.f_8924_.m_6846_().m_11314_()) {
            if (other == caller || !WeaponTargets.sameCrew(caller, other)) {
                continue;
            }
            reached++;
            // Each reached pair gets one message each way, and the argument order of where is
            // mirrored so that each side sees the other's location from its own view.
            caller.m_213846_(Component.m_237110_("roadtolaughtale.den_den.answer",
                    other.m_5446_(), BabyDenDenMushiItem.where(caller, other)).m_130940_(ChatFormatting.AQUA));
            other.m_213846_(Component.m_237110_("roadtolaughtale.den_den.ringing",
                    caller.m_5446_(), BabyDenDenMushiItem.where(other, caller)).m_130940_(ChatFormatting.AQUA));
            other.m_6330_(SoundEvents.f_12210_.m_203334_(), SoundSource.PLAYERS, 1f, 1.4f);
        }
        // The "nobody" notice is sent only when no crewmate was reached.
        if (reached == 0) {
            caller.m_5661_(Component.m_237115_("roadtolaughtale.den_den.nobody").m_130940_(ChatFormatting.GRAY), true);
        }
    }
}
