package xyz.sysaro.roadtolaughtale.news;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Le carnet du Coo, sauvegarde dans le monde.
 *
 * Une seule SavedData (un seul fichier data/roadtolaughtale_news.dat) :
 *  - la liste des evenements en attente de publication,
 *  - l'ensemble des cles d'evenements deja annonces (pour ne jamais publier deux fois),
 *  - la BOITE AUX LETTRES : les exemplaires livres a un joueur hors-ligne, qui le
 *    reverront a son retour,
 *  - les primes connues, l'etat des editions et le dernier jour de solde.
 */
public class WorldEventLog extends SavedData {
    private static final String NAME = "roadtolaughtale_news";
    /**
     * Caps: pending events, announced keys, letters per player and named bounties. Past each cap
     * the oldest entries are dropped.
     */
    private static final int MAX_EVENTS = 200;
    private static final int MAX_REPORTED = 1000;
    private static final int MAX_MAIL = 20;
    private static final int MAX_BOUNTIES = 32;

    private final List<NewsEvent> events = new ArrayList<>();
    /**
     * Insertion order is kept so markReported can drop the oldest keys first; load rebuilds it
     * from the saved list order.
     */
    private final Set<String> reported = new LinkedHashSet<>();
    private final Map<UUID, ListTag> mailbox = new HashMap<>();
    /** Prime par nom, dans l'ordre d'enregistrement. */
    private final Map<String, Long> bounties = new LinkedHashMap<>();
    /* Etat des editions et de la solde des Marines. */
    private int editionNumber;
    /**
     * -1 means "never". onNewDay relies on a negative lastPayDay to start the pay clock rather
     * than pay.
     */
    private long lastEditionDay = -1L;
    private long lastPayDay = -1L;
    @Nullable
    private CompoundTag lastEdition;

    public static WorldEventLog get(MinecraftServer server) {
        // load restores a saved file, new creates an empty log; both are stored under NAME.
        return server.m_129783_().m_8895_()
                .m_164861_(WorldEventLog::load, WorldEventLog::new, NAME);
    }

    /** Consigner un evenement pour la prochaine edition (et, s'il est extra, crier tout de suite). */
    public static void post(MinecraftServer server, NewsEvent event) {
        if (server == null || event == null || !NewsConfig.enabled()) return;
        // A gameTime of 0 counts as undated and is replaced by the current game time, even for an
        // event really logged at tick 0.
        NewsEvent dated = event.gameTime != 0
                ? event
                : new NewsEvent(event.type, event.subject,
                        server.m_129783_().m_46467_(), event.importance, event.args);
        WorldEventLog data = get(server);
        data.events.add(dated);
        while (data.events.size() > MAX_EVENTS) data.events.remove(0);
        data.m_77762_();

        /* Les evenements extra partent tout de suite en edition speciale. */
        if (dated.type.extra && NewsConfig.extraEditions()) {
            NewsEditions.publishExtra(server, dated);
        }
    }

    /**
     * Marquer une cle comme annoncee. Renvoie true si elle etait nouvelle.
     */
    public boolean markReported(String key) {
        // A duplicate key returns false and does not mark the data dirty.
        if (!reported.add(key)) return false;
        /* On borne la taille : les cles les plus anciennes partent d'abord. */
        Iterator<String> it = reported.iterator();
        // The key just added is the newest and is never the one removed here.
        while (reported.size() > MAX_REPORTED && it.hasNext()) {
            it.next();
            it.remove();
        }
        m_77762_();
        return true;
    }

    public List<NewsEvent> pendingEvents() {
        // A read-only live view: it reflects later posts and empties on clearEvents.
        return Collections.unmodifiableList(events);
    }

    public void clearEvents() {
        events.clear();
        m_77762_();
    }

    public int nextEditionNumber() {
        editionNumber++;
        m_77762_();
        return editionNumber;
    }

    public int editionNumber() {
        return editionNumber;
    }

    public long lastEditionDay() {
        return lastEditionDay;
    }

    public void setLastEditionDay(long day) {
        lastEditionDay = day;
        m_77762_();
    }

    public long lastPayDay() {
        return lastPayDay;
    }

    public void setLastPayDay(long day) {
        lastPayDay = day;
        m_77762_();
    }

    @Nullable
    public CompoundTag lastEdition() {
        return lastEdition;
    }

    public void setLastEdition(CompoundTag edition) {
        // A copy is stored, so later changes by the caller do not change the saved edition.
        lastEdition = edition.m_6426_();
        m_77762_();
    }

    /**
     * Fixer la prime d'un nom ; une prime nulle ou negative la retire.
     * Ne sauve que si la prime a change.
     */
    public void recordBounty(String name, long bounty) {
        Long old = bounties.get(name);
        // An unchanged value keeps its place in the order. A changed one is removed and re-added,
        // so it moves to the newest position.
        if (old != null && old == bounty) return;
        bounties.remove(name);
        /* On borne la taille : les primes les plus anciennes partent d'abord. */
        if (bounty > 0) bounties.put(name, bounty);
        Iterator<String> it = bounties.keySet().iterator();
        // Eviction follows order of entry, not size: a large but old bounty is dropped before a
        // small recent one.
        while (bounties.size() > MAX_BOUNTIES && it.hasNext()) {
            it.next();
            it.remove();
        }
        m_77762_();
    }

    /** Les plus grosses primes du carnet, la plus grosse en tete. */
    public List<java.util.Map.Entry<String, Long>> topBounties(int max) {
        List<java.util.Map.Entry<String, Long>> all = new ArrayList<>(bounties.entrySet());
        all.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        // The view is of a fresh sorted copy, so the map is never exposed. max must not be
        // negative; a value above the size is clamped.
        return all.subList(0, Math.min(max, all.size()));
    }

    /** Deposer un exemplaire livre a un joueur hors-ligne. */
    public void storeMail(java.util.UUID player, CompoundTag delivery) {
        ListTag pending = mailbox.computeIfAbsent(player, id -> new ListTag());
        pending.add(delivery);
        while (pending.size() > MAX_MAIL) pending.remove(0);
        m_77762_();
    }

    /** Vider la boite aux lettres d'un joueur (on les lui donne et on l'oublie). */
    @Nullable
    public ListTag takeMail(java.util.UUID player) {
        // null when the player has no mail. Mail is removed as it is handed over.
        ListTag pending = mailbox.remove(player);
        if (pending != null) m_77762_();
        return pending;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (NewsEvent event : events) list.add(event.save());
        tag.m_128365_("Events", list);

        ListTag done = new ListTag();
        for (String key : reported) done.add(StringTag.m_129297_(key));
        tag.m_128365_("Reported", done);

        CompoundTag boxes = new CompoundTag();
        mailbox.forEach((uuid, pending) -> boxes.m_128365_(uuid.toString(), pending));
        tag.m_128365_("Mailbox", boxes);

        CompoundTag wanted = new CompoundTag();
        bounties.forEach(wanted::m_128356_);
        tag.m_128365_("Bounties", wanted);
        tag.m_128405_("Edition", editionNumber);
        tag.m_128356_("LastEditionDay", lastEditionDay);
        tag.m_128356_("LastPayDay", lastPayDay);
        if (lastEdition != null) tag.m_128365_("LastEdition", lastEdition);
        return tag;
    }

    public static WorldEventLog load(CompoundTag tag) {
        WorldEventLog data = new WorldEventLog();
        // Types 10 and 8 are the NBT compound and string tags; entries of any other type are
        // skipped.
        ListTag list = tag.m_128437_("Events", 10);
        for (int i = 0; i < list.size(); i++) {
            // Events that cannot be read back are dropped, not kept as null.
            NewsEvent event = NewsEvent.load(list.m_128728_(i));
            if (event != null) data.events.add(event);
        }
        ListTag done = tag.m_128437_("Reported", 8);
        for (int i = 0; i < done.size(); i++) data.reported.add(done.m_128778_(i));

        CompoundTag boxes = tag.m_128469_("Mailbox");
        for (String key : boxes.m_128431_()) {
            try {
                // A key that is not a UUID is skipped instead of failing the whole load.
                data.mailbox.put(UUID.fromString(key), boxes.m_128437_(key, 10));
            } catch (IllegalArgumentException ignored) {
                /* Une cle corrompue ne doit pas effacer tout le fichier. */
            }
        }
        CompoundTag wanted = tag.m_128469_("Bounties");
        for (String key : wanted.m_128431_()) data.bounties.put(key, wanted.m_128454_(key));
        data.editionNumber = tag.m_128451_("Edition");
        // Missing keys restore -1. Reading an absent long gives 0, which would pass for a real
        // day.
        data.lastEditionDay = tag.m_128441_("LastEditionDay") ? tag.m_128454_("LastEditionDay") : -1L;
        data.lastPayDay = tag.m_128441_("LastPayDay") ? tag.m_128454_("LastPayDay") : -1L;
        // A LastEdition of the wrong tag type is treated as absent.
        data.lastEdition = tag.m_128425_("LastEdition", 10)
                ? tag.m_128469_("LastEdition") : null;
        return data;
    }
}
