/*
 * Keeps server-wide expedition records in saved data on the overworld. Each crew that sets out
 * gets an Expedition with its own island slot, and the data also holds a player-to-expedition
 * index and one Pirate King record. Lookups go through find, which trusts the index only while the
 * faction crew data still counts the player as a member, and otherwise attaches the player through
 * a crewmate's expedition. open, syncCrew and prune keep members and the index in step. The
 * mutating methods mark the data dirty so the next save writes it.
 */
package xyz.sysaro.roadtolaughtale.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

import xyz.pixelatedw.mineminenomi.api.crew.Crew;
import xyz.pixelatedw.mineminenomi.data.world.FactionsWorldData;

/**
 * Estado por servidor: cada tripulación recibe su propio expedition
 * (índice incremental → centerX = index*{@value #ISLAND_SPACING}), guardado en
 * los datos del overworld. Esto es POR tripulación.
 */
public class LaughTaleData extends SavedData {

    /**
     * Key the data is stored under in the overworld's data storage; with a different value,
     * existing worlds would start from empty data.
     */
    private static final String ID = "roadtolaughtale_laugh_tale";
    /** Separación en bloques entre islas. */
    public static final int ISLAND_SPACING = 6000;

    /** Un expedition = una salida al mar de una tripulación. */
    public static class Expedition {
        /**
         * Random by default; load replaces it with the saved id and keeps a fresh random one only
         * when the tag has none.
         */
        public UUID id = UUID.randomUUID();
        /**
         * Slot number taken from nextIndex and never reused, so island centers don't overlap:
         * index 3 puts the center at x = 18000.
         */
        public int index;
        /**
         * Player whose crew decides membership in belongs; when null, every player counts as
         * belonging.
         */
        public UUID leader;
        public String crewName = "";
        /**
         * Insertion ordered, with the leader first when open creates it; mirrored in the outer
         * byPlayer index.
         */
        public final Set<UUID> members = new LinkedHashSet<>();
        /** Roger vencido por la tripulación. */
        public boolean rogerDefeated;
        /** Roger despertado y vivo en la isla. */
        public boolean rogerAwakened;
        /** Cofres del tesoro del One Piece abiertos. */
        public int treasuresFound;
        /** Miembros presentes al vencer a Roger: solo ellos reclaman. */
        public final Set<UUID> defeatMembers = new LinkedHashSet<>();
        /** Entidad viva de Roger. */
        @Nullable public UUID rogerId;
        /**
         * Last known block of the Roger entity, stored as a packed long; clearRoger leaves it in
         * place.
         */
        @Nullable public BlockPos rogerLastPos;
        /**
         * -1 means not missing; reset by markRogerAwakened and clearRoger and not written by save,
         * so it reads -1 after each load.
         */
        public long rogerMissingSince = -1L;

        public int centerX() { return index * ISLAND_SPACING; }
        /**
         * Every island lies on the z = 0 line, spread only along x.
         */
        public int centerZ() { return 0; }

        /**
         * Checks the current roster, not the defeat snapshot, so a player pruned from members
         * can't enter.
         */
        public boolean canEnter(UUID playerId) { return members.contains(playerId); }

        /** Puede reclamar el Pirate King. */
        public boolean canClaim(UUID playerId) {
            // Before Roger falls nobody can claim, whatever the rosters hold.
            if (!rogerDefeated) return false;
            // Congelado al vencer a Roger: solo los de la pelea reclaman.
            // Los snapshots viejos (sin defeatMembers) caen al roster entero.
            if (defeatMembers.isEmpty()) return members.contains(playerId);
            return defeatMembers.contains(playerId);
        }

        /**
         * Leader, rogerId and rogerLastPos are omitted when null, and load turns their absence
         * back into null.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Id", id);
            tag.m_128405_("Index", index);
            if (leader != null) tag.m_128362_("Leader", leader);
            tag.m_128359_("CrewName", crewName);
            tag.m_128379_("RogerDefeated", rogerDefeated);
            tag.m_128379_("RogerAwakened", rogerAwakened);
            tag.m_128405_("Treasures", treasuresFound);
            ListTag members = new ListTag();
            for (UUID member : this.members) members.add(NbtUtils.m_129226_(member));
            tag.m_128365_("Members", members);
            ListTag defeat = new ListTag();
            for (UUID member : defeatMembers) defeat.add(NbtUtils.m_129226_(member));
            tag.m_128365_("DefeatMembers", defeat);
            if (rogerId != null) tag.m_128362_("RogerId", rogerId);
            if (rogerLastPos != null) tag.m_128356_("RogerPos", rogerLastPos.m_121878_());
            return tag;
        }

        /**
         * Missing numbers and flags read as 0 and false, and a missing CrewName as an empty
         * string, so older tags still load.
         */
        static Expedition load(CompoundTag tag) {
            Expedition e = new Expedition();
            e.id = tag.m_128403_("Id") ? tag.m_128342_("Id") : UUID.randomUUID();
            e.index = tag.m_128451_("Index");
            e.leader = tag.m_128403_("Leader") ? tag.m_128342_("Leader") : null;
            e.crewName = tag.m_128461_("CrewName");
            e.rogerDefeated = tag.m_128471_("RogerDefeated");
            e.rogerAwakened = tag.m_128471_("RogerAwakened");
            e.treasuresFound = tag.m_128451_("Treasures");
            // Members are read as a list of type 11, the int-array form NbtUtils writes UUIDs in;
            // a list of another type reads as empty.
            ListTag members = tag.m_128437_("Members", 11);
            Set<UUID> loaded = new HashSet<>();
            for (int i = 0; i < members.size(); i++) loaded.add(NbtUtils.m_129233_(members.get(i)));
            e.members.addAll(loaded);
            ListTag defeat = tag.m_128437_("DefeatMembers", 11);
            for (int i = 0; i < defeat.size(); i++)
                e.defeatMembers.add(NbtUtils.m_129233_(defeat.get(i)));
            e.rogerId = tag.m_128403_("RogerId") ? tag.m_128342_("RogerId") : null;
            // The position is restored only when RogerPos is a long tag (type 4), unpacked from
            // the long that save wrote.
            e.rogerLastPos = tag.m_128425_("RogerPos", 4)
                    ? BlockPos.m_122022_(tag.m_128454_("RogerPos")) : null;
            return e;
        }
    }

    /**
     * All expeditions keyed by their id; this map, not byPlayer, holds the membership sets.
     */
    private final Map<UUID, Expedition> expeditions = new HashMap<>();
    /**
     * Reverse index from player to expedition id; not saved, rebuilt from each expedition's
     * members on load.
     */
    private final Map<UUID, UUID> byPlayer = new HashMap<>();
    /**
     * Next island slot; it only grows and is saved, so slots stay unique across restarts.
     */
    private int nextIndex;
    /**
     * Set once by crown; non-null means the server already has a Pirate King.
     */
    @Nullable private UUID kingId;
    @Nullable private UUID kingExpedition;
    private String kingName = "";
    private String kingCrew = "";

    public static LaughTaleData get(MinecraftServer server) {
        // Reads the data from overworld storage under ID on first access and keeps it there; a
        // world with no saved data gets a new empty instance.
        return server.m_129783_().m_8895_().m_164861_(LaughTaleData::load, LaughTaleData::new, ID);
    }

    public static LaughTaleData load(CompoundTag nbt) {
        LaughTaleData data = new LaughTaleData();
        data.nextIndex = nbt.m_128451_("NextIndex");
        if (nbt.m_128403_("KingId")) data.kingId = nbt.m_128342_("KingId");
        if (nbt.m_128403_("KingExpedition")) data.kingExpedition = nbt.m_128342_("KingExpedition");
        data.kingName = nbt.m_128461_("KingName");
        data.kingCrew = nbt.m_128461_("KingCrew");
        // Entries are compounds (type 10). If a player is listed in several expeditions, the one
        // later in the list wins the index entry.
        ListTag list = nbt.m_128437_("Expeditions", 10);
        for (int i = 0; i < list.size(); i++) {
            Expedition exp = Expedition.load(list.m_128728_(i));
            data.expeditions.put(exp.id, exp);
            for (UUID member : exp.members) data.byPlayer.put(member, exp.id);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        nbt.m_128405_("NextIndex", nextIndex);
        if (kingId != null) nbt.m_128362_("KingId", kingId);
        if (kingExpedition != null) nbt.m_128362_("KingExpedition", kingExpedition);
        nbt.m_128359_("KingName", kingName);
        nbt.m_128359_("KingCrew", kingCrew);
        ListTag list = new ListTag();
        for (Expedition exp : expeditions.values()) list.add(exp.save());
        nbt.m_128365_("Expeditions", list);
        return nbt;
    }

    @Nullable
    public Expedition byId(@Nullable UUID id) {
        return id == null ? null : expeditions.get(id);
    }

    /**
     * Expedition del jugador: del directo, o el de cualquier miembro de su
     * tripulación (re-engancha solo a la tripulación aunque se pierda el dato).
     */
    @Nullable
    public Expedition find(ServerPlayer player) {
        // The direct entry is kept while belongs is not FALSE: TRUE or unknown returns it, while
        // FALSE unlinks the player and falls through to the crew search, as does an id with no
        // expedition.
        UUID direct = byPlayer.get(player.m_20148_());
        if (direct != null) {
            Expedition exp = expeditions.get(direct);
            if (exp != null) {
                if (belongs(player.m_20148_(), exp) == Boolean.FALSE) unlink(player.m_20148_(), exp);
                else return exp;
            }
        }
        // The first crewmate whose entry leads to an expedition the player isn't ruled out of
        // adopts the player into its members and the index. No crew, or no crewmate with an
        // expedition, gives null.
        Crew crew = crewOf(player);
        if (crew == null) return null;
        for (Crew.Member member : crew.getMembers()) {
            UUID expId = byPlayer.get(member.getUUID());
            if (expId == null) continue;
            Expedition exp = expeditions.get(expId);
            if (exp == null || belongs(player.m_20148_(), exp) == Boolean.FALSE) continue;
            exp.members.add(player.m_20148_());
            byPlayer.put(player.m_20148_(), exp.id);
            m_77762_();
            return exp;
        }
        return null;
    }

    /**
     * Reuses the player's expedition when find resolves one, topping it up with syncCrew; only
     * otherwise takes a new slot. Example: with nextIndex 2 the new expedition gets index 2
     * (center x 12000) and nextIndex becomes 3.
     */
    public Expedition open(ServerPlayer leader) {
        Expedition existing = find(leader);
        if (existing != null) {
            syncCrew(leader, existing);
            return existing;
        }
        Expedition exp = new Expedition();
        exp.id = UUID.randomUUID();
        exp.index = nextIndex++;
        exp.leader = leader.m_20148_();
        exp.members.add(leader.m_20148_());
        // The whole current crew joins at once; without a crew the expedition is named after the
        // leader's profile name.
        Crew crew = crewOf(leader);
        if (crew != null) {
            exp.crewName = crew.getName();
            for (Crew.Member member : crew.getMembers()) exp.members.add(member.getUUID());
        } else {
            exp.crewName = leader.m_36316_().getName();
        }
        expeditions.put(exp.id, exp);
        // Each member's index entry now points here, replacing any earlier entry.
        for (UUID member : exp.members) byPlayer.put(member, exp.id);
        m_77762_();
        return exp;
    }

    /** Absorbe miembros que entraron a la tripulación después de abrirse el expedition. */
    public void syncCrew(ServerPlayer any, Expedition exp) {
        // Uses the crew of the given player, but prune afterwards judges against the leader's
        // crew, so anyone added here who is outside it is removed again.
        Crew crew = crewOf(any);
        if (crew == null) return;
        boolean changed = false;
        for (Crew.Member member : crew.getMembers()) {
            if (exp.members.add(member.getUUID())) {
                byPlayer.put(member.getUUID(), exp.id);
                changed = true;
            }
        }
        // Dirty only when someone was added; unlink marks removals itself.
        if (changed) m_77762_();
        prune(exp);
    }

    /** Da de baja del expedition (y del índice) a los miembros que ya salieron de la tripulación. */
    public void prune(Expedition exp) {
        // Iterates over a copy because unlink removes from exp.members inside the loop. Unknown
        // membership (null) keeps the player.
        for (UUID member : new ArrayList<>(exp.members)) {
            if (belongs(member, exp) == Boolean.FALSE) unlink(member, exp);
        }
    }

    private void unlink(UUID playerId, Expedition exp) {
        exp.members.remove(playerId);
        // Clears the index entry only if it still points at this expedition, so a player already
        // mapped elsewhere keeps that mapping.
        if (exp.id.equals(byPlayer.get(playerId))) byPlayer.remove(playerId);
        m_77762_();
    }

    /**
     * {@code null} si no se puede determinar la pertenencia a la tripulación
     * (la API no respondió) — así un fallo transitorio NUNCA da de baja a
     * nadie; solo se purga con certeza de que salió.
     */
    @Nullable
    private static Boolean belongs(UUID playerId, Expedition exp) {
        // The leader, or anyone in an expedition with no leader, belongs. Otherwise the crew that
        // holds the leader decides; if the leader is in no crew, everyone else gets FALSE and
        // prune removes them.
        if (exp.leader == null || exp.leader.equals(playerId)) return Boolean.TRUE;
        try {
            var factions = FactionsWorldData.get();
            if (factions == null) return null;
            Crew crew = factions.getCrewWithMember(exp.leader);
            return crew != null && crew.hasMember(playerId);
        } catch (Exception ignored) {
            return null; // desconocido: no echar a nadie
        }
    }

    @Nullable
    private static Crew crewOf(ServerPlayer player) {
        return crewOf(player.m_20148_());
    }

    @Nullable
    private static Crew crewOf(UUID playerId) {
        try {
            // A null from FactionsWorldData.get() throws NullPointerException here, which the
            // catch also turns into null.
            return FactionsWorldData.get()
                    .getCrewWithMember(playerId);
        } catch (Exception ignored) {
            return null;
        }
    }

    // ---------- el Pirate King: un solo dueño por servidor ----------

    public boolean hasKing() { return kingId != null; }

    public String kingName() { return kingName; }

    public String kingCrew() { return kingCrew; }

    public boolean isKingsCrew(Expedition exp) {
        // False for a null expedition, or when the king was crowned without one.
        return exp != null && exp.id.equals(kingExpedition);
    }

    /**
     * Only the first crowning counts; later calls change nothing and don't mark the data dirty.
     */
    public void crown(ServerPlayer player, Expedition exp) {
        if (kingId != null) return; // ya hay Pirate King
        kingId = player.m_20148_();
        kingExpedition = exp == null ? null : exp.id;
        kingName = player.m_36316_().getName();
        // The crew shown with the title falls back to the king's own name when there is no
        // expedition or its crew name is empty.
        kingCrew = (exp != null && !exp.crewName.isEmpty()) ? exp.crewName : kingName;
        m_77762_();
    }

    public void markRogerDefeated(Expedition exp) {
        // Only the first defeat takes the snapshot; later calls keep it. prune runs first so
        // players who already left the crew are not frozen in.
        if (!exp.rogerDefeated) {
            // Fija el roster de la pelea: los que luego entren "por la
            // espalda" no alcanzan el reclamo del Pirate King.
            prune(exp);
            exp.defeatMembers.clear();
            exp.defeatMembers.addAll(exp.members);
        }
        exp.rogerDefeated = true;
        // clearRoger marks the data dirty, which also covers the flag and snapshot set here.
        clearRoger(exp);
    }

    public void markRogerAwakened(Expedition exp, UUID bossId, BlockPos pos) {
        exp.rogerAwakened = true;
        exp.rogerId = bossId;
        // Stores an immutable copy, so a mutable position passed by the caller can't change it
        // afterwards.
        exp.rogerLastPos = pos.m_7949_();
        exp.rogerMissingSince = -1L;
        m_77762_();
    }

    /** Olvida la entidad de Roger. */
    public void clearRoger(Expedition exp) {
        // rogerLastPos is left as it is.
        exp.rogerAwakened = false;
        exp.rogerId = null;
        exp.rogerMissingSince = -1L;
        m_77762_();
    }

    public void addTreasure(Expedition exp) {
        // Counter for the whole expedition, separate from each player's own count in
        // PoneglyphProgress.
        exp.treasuresFound++;
        m_77762_();
    }
}
