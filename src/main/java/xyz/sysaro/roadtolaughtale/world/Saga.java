/*
 * Records which of eleven ordered story chapters a player has finished, keeping each chapter id in
 * a nested tag of the player's persistent data with its completion number as the value. mark is
 * the only writer: it checks the chapter and numbers it, then shows a title card, plays a fanfare,
 * sends chat lines, pays the chapter's Berries prize and posts world news for late chapters. has
 * and lines only read the same tag.
 */
package xyz.sysaro.roadtolaughtale.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.life.Berries;
import xyz.sysaro.roadtolaughtale.news.NewsEvent;
import xyz.sysaro.roadtolaughtale.news.WorldEventLog;

/**
 * La Saga : onze chapitres, chacun avec son panneau et sa recompense. Marques dans les
 * donnees persistantes du joueur.
 */
public final class Saga {
    private Saga() {}

    private static final String TAG = "RoadToLaughTaleSaga";

    /** Les chapitres, dans l'ordre de la quete. */
    private static final String[] CHAPTERS = {
            "first_blood", "wanted", "home", "rails", "element", "conquest",
            "hunted", "protector", "fortress", "supernova", "emperor"};
    /** Prime en Berries de chaque chapitre. */
    private static final long[] PRIZES = {20000, 50000, 40000, 30000, 100000, 120000,
            100000, 60000, 200000, 300000, 1_000_000};

    /**
     * Reaches the chapter tag through the "PlayerPersisted" compound; mark stores a changed tag
     * back through the same path.
     */
    private static CompoundTag done(ServerPlayer p) {
        return p.getPersistentData().m_128469_("PlayerPersisted").m_128469_(TAG);
    }

    public static boolean has(ServerPlayer p, String chapter) {
        return done(p).m_128441_(chapter);
    }

    /** Marque un chapitre : pancarte, son, prime, nouvelle au monde pour les derniers chapitres. */
    public static void mark(ServerPlayer p, String chapter) {
        int index = -1;
        // The scan keeps the last match. An id not in CHAPTERS leaves index at -1, and mark then
        // returns without effect, as it does for a chapter already stored.
        for (int i = 0; i < CHAPTERS.length; i++) if (CHAPTERS[i].equals(chapter)) index = i;
        CompoundTag d = done(p);
        if (index < 0 || d.m_128441_(chapter)) return;
        // The number is the order of completion, not the chapter's position: with "home" and
        // "rails" stored, marking "first_blood" stores 3.
        int n = d.m_128440_() + 1;
        d.m_128405_(chapter, n);
        // Stores the changed tag into the bag, and the bag into persistent data, so the mark stays
        // on the player.
        CompoundTag bag = p.getPersistentData().m_128469_("PlayerPersisted");
        bag.m_128365_(TAG, d);
        p.getPersistentData().m_128365_("PlayerPersisted", bag);

        Component title = Component.m_237115_("roadtolaughtale.saga." + chapter);
        ScreenFx.card(p, Component.m_237110_("roadtolaughtale.saga.card", n), title, 0xF2C14E, 130);
        p.m_284548_().m_5594_(null, p.m_20183_(), RTLSounds.FANFARE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        p.m_213846_(Component.m_237110_("roadtolaughtale.saga.head", n, title)
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        p.m_213846_(Component.m_237115_("roadtolaughtale.saga." + chapter + ".text")
                .m_130944_(ChatFormatting.YELLOW, ChatFormatting.ITALIC));

        // index pairs PRIZES with CHAPTERS, so both arrays must keep the same length and order.
        long prize = PRIZES[index];
        // The prize line is shown only when Berries.give reports success.
        if (Berries.give(p, prize)) {
            p.m_213846_(Component.m_237110_("roadtolaughtale.saga.prize", Legends.berries(prize))
                    .m_130940_(ChatFormatting.GREEN));
        }
        // n reaches eleven only on the last chapter marked, whichever chapter that is.
        if (n == CHAPTERS.length) {
            p.m_213846_(Component.m_237115_("roadtolaughtale.saga.complete")
                    .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        }
        // Indexes 8 and above are fortress, supernova and emperor. These, and the chapter that
        // completes the Saga, go out as world news.
        if (index >= 8 || n == CHAPTERS.length) {
            WorldEventLog.post(p.f_8924_, NewsEvent.custom(
                    Component.m_237110_("roadtolaughtale.saga.news.h", p.m_7755_(), title),
                    Component.m_237115_("roadtolaughtale.saga." + chapter + ".text"), 60));
        }
    }

    /** La liste complete de la Saga, pour le panneau d'etat. */
    public static List<Component> lines(ServerPlayer p) {
        List<Component> out = new ArrayList<>();
        CompoundTag d = done(p);
        out.add(Component.m_237110_("roadtolaughtale.saga.count", d.m_128440_(), CHAPTERS.length)
                .m_130940_(ChatFormatting.GOLD));
        // Walks CHAPTERS in quest order. Done chapters show " + " in green; pending ones show " -
        // " and their hint in gray.
        for (String c : CHAPTERS) {
            Component title = Component.m_237115_("roadtolaughtale.saga." + c);
            if (d.m_128441_(c)) {
                out.add(Component.m_237113_(" + ").m_7220_(title).m_130940_(ChatFormatting.GREEN));
            } else {
                out.add(Component.m_237113_(" - ").m_7220_(title).m_130946_(" : ")
                        .m_7220_(Component.m_237115_("roadtolaughtale.saga." + c + ".hint")).m_130940_(ChatFormatting.GRAY));
            }
        }
        return out;
    }
}
