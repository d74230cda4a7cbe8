package xyz.sysaro.roadtolaughtale.life;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-town memory, stored in the overworld's data storage and keyed by island.
 * <p>
 * Two main jobs:
 * <ul>
 *   <li><b>Damage memory</b> — destroyed blocks are remembered so they can be rebuilt; a repaired pos
 *       simply leaves the set.</li>
 *   <li><b>NPC-placed memory</b> — block positions residents placed.</li>
 * </ul>
 * Player-placed and player-broken positions, build projects, lamps, new homes and a few town values
 * are kept alongside.
 */
public final class TownLedger extends SavedData {

    private static final String NAME = "roadtolaughtale_towns";
    /**
     * Shared cap for the NPC-placed, player-placed and player-broken records; once over it, the
     * oldest entries in insertion order are dropped first.
     */
    private static final int PLACED_CAP = 4096;

    /**
     * One remembered block: its state, an optional tag kept alongside, and the time passed in when
     * it was first recorded.
     */
    public record Damage(BlockState state, @javax.annotation.Nullable CompoundTag nbt, long time) {}

    /** A build project placed at an origin with a rotation. */
    public static final class Project {
        public final String culture;
        public final BlockPos origin;
        public final int rotation;
        /** Progress index within the project. */
        public int index;
        public boolean done;
        /** Which kind of project this is; "house" by default. */
        public String kind = "house";

        Project(String culture, BlockPos origin, int rotation) {
            this.culture = culture;
            this.origin = origin;
            this.rotation = rotation;
        }
    }

    public static final class Town {
        /** Destroyed blocks awaiting rebuild. pos -> what was there. */
        public final LinkedHashMap<Long, Damage> damage = new LinkedHashMap<>();
        /** NPC-placed blocks -> time placed (0 after loading). */
        public final LinkedHashMap<Long, Long> npcPlaced = new LinkedHashMap<>();
        /** Player-placed blocks: their destruction is not recorded as damage. */
        public final LinkedHashSet<Long> playerPlaced = new LinkedHashSet<>();
        /** Blocks broken by players on town land. */
        public final LinkedHashSet<Long> playerBroken = new LinkedHashSet<>();
        /** Projects in build order; the active one is the first not done. */
        public final List<Project> projects = new ArrayList<>();
        /** Lamp positions -> lamp type. */
        public final LinkedHashMap<Long, Integer> lamps = new LinkedHashMap<>();
        /** Positions of newly built homes. */
        public final List<Long> newHomes = new ArrayList<>();
        /** Day of the last project progress; Long.MIN_VALUE if none. */
        public long lastProjectDay = Long.MIN_VALUE;

        public int prosperity;
        /** Last day the town was seen; Long.MIN_VALUE if never. */
        public long lastSeenDay = Long.MIN_VALUE;
        /** The town's lost-and-found chest, if any. */
        @Nullable
        public net.minecraft.core.BlockPos lostAndFound;

        // Live repair assignments (pos -> worker uuid), not persisted.
        final Map<Long, UUID> claims = new HashMap<>();

        public int built() {
            int n = 0;
            for (Project p : projects) if (p.done) n++;
            return n;
        }

        @Nullable
        public Project active() {
            for (Project p : projects) if (!p.done) return p;
            return null;
        }
    }

    private final Map<String, Town> towns = new HashMap<>();

    /**
     * Every caller gets the same ledger under NAME from the server's data storage: load reads a
     * saved one, the constructor makes an empty one.
     */
    public static TownLedger get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(TownLedger::load, TownLedger::new, NAME);
    }

    public Town town(String island) {
        // Creates an empty town on first use; read-only lookups use existing() or the map directly
        // so that no empty towns are created.
        return towns.computeIfAbsent(island, k -> new Town());
    }

    @Nullable
    public Town existing(String island) {
        return towns.get(island);
    }

    /** Remember a destroyed block. A player-placed block is not recorded; it just stops being
     * player-placed. */
    public void recordDamage(String island, BlockPos pos, BlockState state, @Nullable CompoundTag nbt, long now) {
        Town town = town(island);
        long key = pos.m_121878_();
        // Breaking a player-placed block only clears the player mark, so the block is never queued
        // for rebuild.
        if (town.playerPlaced.remove(key)) {
            m_77762_();
            return;
        }
        if (!town.damage.containsKey(key)) { // first record wins: keep the original state
            town.damage.put(key, new Damage(state, nbt, now));
            // "geoise:" islands get four times the configured cap; oldest entries are dropped first.
            int cap = LifeConfig.ledgerCap() * (island.startsWith("geoise:") ? 4 : 1);
            // Eviction walks insertion order, so the entry just added is dropped last; a cap of 0
            // or less empties the map, including the new entry.
            Iterator<Long> it = town.damage.keySet().iterator();
            while (town.damage.size() > cap && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
        m_77762_();
    }

    /** Nearest recorded damage within maxDistance that is unclaimed or already claimed by this
     * worker; the result is claimed for the worker. */
    @Nullable
    public BlockPos nearestDamage(String island, BlockPos from, double maxDistance, UUID worker) {
        Town town = towns.get(island);
        if (town == null || town.damage.isEmpty()) return null;
        BlockPos best = null;
        // Compared as squared distances.
        double bestDist = maxDistance * maxDistance;
        // Insertion order means that, on equal distance, the oldest recorded damage wins.
        for (Long key : town.damage.keySet()) {
            UUID claim = town.claims.get(key);
            if (claim != null && !claim.equals(worker)) continue;
            BlockPos pos = BlockPos.m_122022_(key);
            double d = pos.m_123331_(from);
            if (d < bestDist) {
                bestDist = d;
                best = pos;
            }
        }
        // The worker's earlier claims are kept here; only release() or takeDamage() clears them.
        if (best != null) town.claims.put(best.m_121878_(), worker);
        return best;
    }

    /** Drop all of a worker's claims in this town. */
    public void release(String island, UUID worker) {
        Town town = towns.get(island);
        if (town != null) town.claims.values().removeIf(worker::equals);
    }

    /**
     * Clears the claim and the player-broken mark for this pos even when no damage is recorded;
     * the ledger is marked dirty only when a damage entry is removed.
     */
    @Nullable
    public Damage takeDamage(String island, BlockPos pos) {
        Town town = towns.get(island);
        if (town == null) return null;
        town.claims.remove(pos.m_121878_());
        town.playerBroken.remove(pos.m_121878_());
        Damage d = town.damage.remove(pos.m_121878_());
        if (d != null) m_77762_();
        return d;
    }

    public void markNpcPlaced(String island, BlockPos pos, long now) {
        Town town = town(island);
        // Removing first matters: a put on an existing key keeps its old slot, so a re-placed
        // block would be evicted as if it were old.
        town.npcPlaced.remove(pos.m_121878_());
        town.npcPlaced.put(pos.m_121878_(), now); // re-insert moves the entry to the newest end
        // With 4096 entries held, the 4097th placement drops the oldest one.
        Iterator<Long> it = town.npcPlaced.keySet().iterator();
        while (town.npcPlaced.size() > PLACED_CAP && it.hasNext()) {
            it.next();
            it.remove();
        }
        m_77762_();
    }

    /** Was this block placed by the town's NPCs? */
    public boolean isNpcPlaced(String island, BlockPos pos) {
        Town town = towns.get(island);
        return town != null && town.npcPlaced.containsKey(pos.m_121878_());
    }

    /** Forget an NPC placement. */
    public void forgetNpcPlaced(String island, BlockPos pos) {
        Town town = towns.get(island);
        if (town != null && town.npcPlaced.remove(pos.m_121878_()) != null) m_77762_();
    }

    /** Record a block broken by a player on town land. */
    public void markPlayerBroken(String island, BlockPos pos) {
        Town town = town(island);
        // Re-adding a pos already in the set keeps its original place, so a block broken again
        // still ages from its first break.
        town.playerBroken.add(pos.m_121878_());
        Iterator<Long> it = town.playerBroken.iterator();
        while (town.playerBroken.size() > PLACED_CAP && it.hasNext()) {
            it.next();
            it.remove();
        }
        m_77762_();
    }

    /** A player placed a block on town land: it is no longer damage or NPC-placed. */
    public void markPlayerPlaced(String island, BlockPos pos) {
        Town town = town(island);
        long key = pos.m_121878_();
        // Placing a block removes any pending rebuild and any NPC-placed mark for that pos.
        town.damage.remove(key);
        town.npcPlaced.remove(key);
        town.playerPlaced.add(key);
        Iterator<Long> it = town.playerPlaced.iterator();
        while (town.playerPlaced.size() > PLACED_CAP && it.hasNext()) {
            it.next();
            it.remove();
        }
        m_77762_();
    }

    private static TownLedger load(CompoundTag tag) {
        TownLedger ledger = new TownLedger();
        CompoundTag towns = tag.m_128469_("Towns");
        for (String key : towns.m_128431_()) {
            CompoundTag t = towns.m_128469_(key);
            Town town = ledger.town(key);
            // Tag type 10 is compound; a list saved with another element type reads as empty.
            for (Tag e : t.m_128437_("Damage", 10)) {
                CompoundTag d = (CompoundTag) e;
                BlockState state = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(),
                        d.m_128469_("State"));
                // States that read back as air, such as blocks no longer registered, are skipped
                // rather than rebuilt as air.
                if (!state.m_60795_()) {
                    town.damage.put(d.m_128454_("Pos"),
                            new Damage(state, d.m_128441_("Nbt") ? d.m_128469_("Nbt") : null, d.m_128454_("Time")));
                }
            }
            // Placement times are not saved, so every loaded NPC-placed entry gets time 0. Array
            // order restores the eviction order.
            long[] placed = t.m_128467_("NpcPlaced");
            for (long p : placed) town.npcPlaced.put(p, 0L);
            for (long p : t.m_128467_("PlayerPlaced")) town.playerPlaced.add(p);
            for (long p : t.m_128467_("PlayerBroken")) town.playerBroken.add(p);
            for (Tag e : t.m_128437_("Projects", 10)) {
                CompoundTag p = (CompoundTag) e;
                Project project = new Project(p.m_128461_("Culture"), BlockPos.m_122022_(p.m_128454_("Origin")),
                        p.m_128451_("Rotation"));
                project.index = p.m_128451_("Index");
                project.done = p.m_128471_("Done");
                // Without a saved Kind, the project keeps its default "house".
                if (p.m_128441_("Kind")) project.kind = p.m_128461_("Kind");
                town.projects.add(project);
            }
            CompoundTag lamps = t.m_128469_("Lamps");
            for (String k : lamps.m_128431_()) {
                // Lamp keys are packed positions written as decimal strings; a key that does not
                // parse is skipped.
                try {
                    town.lamps.put(Long.parseLong(k), lamps.m_128451_(k));
                } catch (NumberFormatException ignored) {
                }
            }
            // Tag type 4 is long.
            for (Tag e : t.m_128437_("NewHomes", 4)) {
                town.newHomes.add(((LongTag) e).m_7046_());
            }
            // Missing day values load as Long.MIN_VALUE, and the save writes none while they hold
            // it, so "none" survives a round trip.
            town.lastProjectDay = t.m_128441_("LastProjectDay") ? t.m_128454_("LastProjectDay") : Long.MIN_VALUE;
            town.prosperity = t.m_128451_("Prosperity");
            town.lastSeenDay = t.m_128441_("LastSeenDay") ? t.m_128454_("LastSeenDay") : Long.MIN_VALUE;
            town.lostAndFound = t.m_128441_("LostAndFound")
                    ? BlockPos.m_122022_(t.m_128454_("LostAndFound")) : null;
        }
        return ledger;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag towns = new CompoundTag();
        this.towns.forEach((key, town) -> {
            CompoundTag t = new CompoundTag();
            ListTag damage = new ListTag();
            town.damage.forEach((pos, d) -> {
                CompoundTag dt = new CompoundTag();
                dt.m_128356_("Pos", pos);
                dt.m_128365_("State", NbtUtils.m_129202_(d.state()));
                if (d.nbt() != null) dt.m_128365_("Nbt", d.nbt());
                dt.m_128356_("Time", d.time());
                damage.add(dt);
            });
            t.m_128365_("Damage", damage);
            // Only positions are written; placement times are lost on save.
            t.m_128388_("NpcPlaced", town.npcPlaced.keySet().stream().mapToLong(Long::longValue).toArray());
            t.m_128388_("PlayerPlaced", town.playerPlaced.stream().mapToLong(Long::longValue).toArray());
            t.m_128388_("PlayerBroken", town.playerBroken.stream().mapToLong(Long::longValue).toArray());
            ListTag projects = new ListTag();
            for (Project p : town.projects) {
                CompoundTag pt = new CompoundTag();
                pt.m_128359_("Culture", p.culture);
                pt.m_128356_("Origin", p.origin.m_121878_());
                pt.m_128405_("Rotation", p.rotation);
                pt.m_128405_("Index", p.index);
                pt.m_128379_("Done", p.done);
                pt.m_128359_("Kind", p.kind);
                projects.add(pt);
            }
            t.m_128365_("Projects", projects);
            CompoundTag lamps = new CompoundTag();
            town.lamps.forEach((pos, type) -> lamps.m_128405_(Long.toString(pos), type));
            t.m_128365_("Lamps", lamps);
            ListTag homes = new ListTag();
            for (Long h : town.newHomes) homes.add(LongTag.m_128882_(h));
            t.m_128365_("NewHomes", homes);
            t.m_128405_("Prosperity", town.prosperity);
            if (town.lastSeenDay != Long.MIN_VALUE) t.m_128356_("LastSeenDay", town.lastSeenDay);
            if (town.lastProjectDay != Long.MIN_VALUE) t.m_128356_("LastProjectDay", town.lastProjectDay);
            if (town.lostAndFound != null) t.m_128356_("LostAndFound", town.lostAndFound.m_121878_());
            towns.m_128365_(key, t);
        });
        tag.m_128365_("Towns", towns);
        return tag;
    }

    /** Island -> number of recorded damage entries. */
    public Map<String, Integer> damageCounts() {
        // The result preserves the iteration order of towns, which is a HashMap, so the island
        // order is unspecified.
        Map<String, Integer> out = new LinkedHashMap<>();
        towns.forEach((k, t) -> out.put(k, t.damage.size()));
        return out;
    }

    public Set<String> islands() {
        // This is the live key view, not a copy: it grows as towns are created, and removing from
        // it drops the town.
        return towns.keySet();
    }
}
