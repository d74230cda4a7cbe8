/*
 * Stores one player's story progress as a compound inside the player's persistent data, through
 * static helpers that each fetch it with get. Roads and lore are bit masks in an int, treasures
 * and guardians are counters, milestones are booleans, and pending side quests are a list of
 * resource-location strings. Absent keys read as 0, false or an empty list, so a new player needs
 * no setup.
 */
package xyz.sysaro.roadtolaughtale.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;

/**
 * Progreso de la historia en el jugador: los siglos, la bitácora, el Laugh
 * Tale alcanzado, los cofres del tesoro abiertos y si Roger fue vencido.
 * Vive en los datos persistentes del jugador, bajo {@link #TAG}.
 */
public final class PoneglyphProgress {

    /**
     * Key inside the persistent data; copy moves the whole compound stored under it.
     */
    public static final String TAG = "roadtolaughtale";

    private static final String KEY_ROAD = "road";
    private static final String KEY_LORE = "lore";
    private static final String KEY_POSE = "pose_forged";
    private static final String KEY_REACHED = "reached_laugh_tale";
    private static final String KEY_TREASURES = "treasures";
    private static final String KEY_ROGER = "roger_defeated";
    private static final String KEY_KING = "pirate_king";
    private static final String KEY_BUSTER = "buster_call_seen";
    private static final String KEY_OHARA = "ohara_seen";
    private static final String KEY_RIO = "rio_claimed";
    private static final String KEY_GUARDIANS = "guardians_defeated";
    private static final String KEY_PENDING = "pending_quests";

    private PoneglyphProgress() {
    }

    /**
     * Creates and attaches an empty compound on first use, so the returned tag is the live one and
     * writes through it stay with the player.
     */
    public static CompoundTag get(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_(TAG)) {
            root.m_128365_(TAG, new CompoundTag());
        }
        return root.m_128469_(TAG);
    }

    /** Copia todo el progreso de un jugador a otro. */
    public static void copy(Player from, Player to) {
        // Deep copy that replaces the target's whole progress, so the two players then hold
        // separate tags; a source with no progress gets an empty compound created and copied.
        to.getPersistentData().m_128365_(TAG, get(from).m_6426_());
    }

    // ---------- siglos ----------

    public static boolean hasRoad(Player player, RoadPoneglyph road) {
        // Bit test on the road mask; a player without the key has mask 0 and no roads.
        return (get(player).m_128451_(KEY_ROAD) & road.getBit()) != 0;
    }

    /** @return {@code true} si es nuevo para el jugador. */
    public static boolean addRoad(Player player, RoadPoneglyph road) {
        // Example: mask 0b0101 with road bit 0b0010 stores 0b0111 and returns true; adding the
        // same road again returns false and writes nothing.
        CompoundTag tag = get(player);
        int mask = tag.m_128451_(KEY_ROAD);
        if ((mask & road.getBit()) != 0) return false;
        tag.m_128405_(KEY_ROAD, mask | road.getBit());
        return true;
    }

    /**
     * Example: a stored mask of 0b10011 keeps 0b0011 after masking and counts 2.
     */
    public static int countRoads(Player player) {
        // Solo cuenta los bits de los 4 siglos.
        return Integer.bitCount(get(player).m_128451_(KEY_ROAD) & 0xF);
    }

    public static boolean hasAllRoads(Player player) {
        // >=, no ==: los bits de más no lo bloquean.
        return countRoads(player) >= RoadPoneglyph.ALL.length;
    }

    // ---------- bitácora ----------

    public static boolean hasLore(Player player, LorePoneglyph lore) {
        return (get(player).m_128451_(KEY_LORE) & lore.getBit()) != 0;
    }

    /** @return {@code true} si es nuevo para el jugador. */
    public static boolean addLore(Player player, LorePoneglyph lore) {
        CompoundTag tag = get(player);
        int mask = tag.m_128451_(KEY_LORE);
        if ((mask & lore.getBit()) != 0) return false;
        tag.m_128405_(KEY_LORE, mask | lore.getBit());
        return true;
    }

    /**
     * Unlike countRoads, no bits are masked off, so any set bit adds to the count.
     */
    public static int countLore(Player player) {
        return Integer.bitCount(get(player).m_128451_(KEY_LORE));
    }

    public static boolean hasAllLore(Player player) {
        return countLore(player) >= LorePoneglyph.ALL.length;
    }

    // ---------- pose / mundo ----------

    public static boolean hasForgedPose(Player player) {
        return get(player).m_128471_(KEY_POSE);
    }

    public static void setForgedPose(Player player, boolean value) {
        get(player).m_128379_(KEY_POSE, value);
    }

    public static boolean hasReachedLaughTale(Player player) {
        return get(player).m_128471_(KEY_REACHED);
    }

    public static void setReachedLaughTale(Player player, boolean value) {
        get(player).m_128379_(KEY_REACHED, value);
    }

    // ---------- tesoro del One Piece ----------

    public static int getTreasures(Player player) {
        return get(player).m_128451_(KEY_TREASURES);
    }

    /** Un cofre del tesoro abierto. */
    public static void addTreasure(Player player) {
        addTreasures(player, 1);
    }

    /** Varios cofres a la vez. */
    public static void addTreasures(Player player, int amount) {
        // Zero or negative amounts are ignored. Example: 3 treasures plus 2 stores 5.
        if (amount > 0) get(player).m_128405_(KEY_TREASURES, getTreasures(player) + amount);
    }

    // ---------- guardianes ----------

    public static int getGuardiansDefeated(Player player) {
        return get(player).m_128451_(KEY_GUARDIANS);
    }

    public static void addGuardianDefeated(Player player) {
        // A missing key reads as 0, so the first defeat stores 1; there is no cap.
        CompoundTag tag = get(player);
        tag.m_128405_(KEY_GUARDIANS, tag.m_128451_(KEY_GUARDIANS) + 1);
    }

    // ---------- side quests pendientes ----------

    /** Quests pendientes del jugador, sin repetidos. */
    public static List<ResourceLocation> getPendingQuests(Player player) {
        List<ResourceLocation> out = new ArrayList<>();
        // Reads string entries (type 8); a stored list of any other type reads as empty.
        ListTag list = get(player).m_128437_(KEY_PENDING, 8);
        for (int i = 0; i < list.size(); i++) {
            // Ids that don't parse give null and are skipped; repeats are dropped, keeping the
            // first position.
            ResourceLocation id = ResourceLocation.m_135820_(list.m_128778_(i));
            if (id != null && !out.contains(id)) out.add(id);
        }
        return out;
    }

    public static void setPendingQuests(Player player, Collection<ResourceLocation> ids) {
        CompoundTag tag = get(player);
        // An empty collection removes the key instead of storing an empty list; getPendingQuests
        // reads both the same way.
        if (ids.isEmpty()) {
            tag.m_128473_(KEY_PENDING);
            return;
        }
        ListTag list = new ListTag();
        // Writes in the collection's order without removing repeats; getPendingQuests drops them
        // when reading.
        for (ResourceLocation id : ids) list.add(StringTag.m_129297_(id.toString()));
        tag.m_128365_(KEY_PENDING, list);
    }

    /** @return {@code true} si quedó en cola (no estaba ya). */
    public static boolean addPendingQuest(Player player, ResourceLocation id) {
        // Works on the cleaned list, so saving it back also drops any unparsable or repeated
        // entries already stored.
        List<ResourceLocation> pending = getPendingQuests(player);
        if (pending.contains(id)) return false;
        pending.add(id);
        setPendingQuests(player, pending);
        return true;
    }

    // ---------- pelea con Roger ----------

    public static boolean hasDefeatedRoger(Player player) {
        return get(player).m_128471_(KEY_ROGER);
    }

    public static void setDefeatedRoger(Player player, boolean value) {
        get(player).m_128379_(KEY_ROGER, value);
    }

    public static boolean hasSeenBusterCall(Player player) {
        return get(player).m_128471_(KEY_BUSTER);
    }

    public static void setSeenBusterCall(Player player, boolean value) {
        get(player).m_128379_(KEY_BUSTER, value);
    }

    public static boolean hasSeenOhara(Player player) {
        return get(player).m_128471_(KEY_OHARA);
    }

    public static void setSeenOhara(Player player, boolean value) {
        get(player).m_128379_(KEY_OHARA, value);
    }

    public static boolean hasClaimedRio(Player player) {
        return get(player).m_128471_(KEY_RIO);
    }

    public static void setClaimedRio(Player player, boolean value) {
        get(player).m_128379_(KEY_RIO, value);
    }

    // ---------- trono de oro (Pirate King) ----------

    public static boolean isPirateKing(Player player) {
        // Per-player flag, separate from the server-wide king record in LaughTaleData.
        return get(player).m_128471_(KEY_KING);
    }

    public static void setPirateKing(Player player, boolean value) {
        get(player).m_128379_(KEY_KING, value);
    }
}
