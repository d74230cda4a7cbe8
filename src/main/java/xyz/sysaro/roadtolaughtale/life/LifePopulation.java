/*
 * Keeps a saved record, per island id, of each resident UUID with its kind, home and last-seen
 * time, plus each island's fill flag and spawn and audit clocks. get looks the record up under
 * NAME from the level returned by m_129783_, passing load and the constructor. island creates
 * entries on demand, while add, ping and audit change member maps and call m_77762_ after a
 * change. m_7176_ writes Filled, NextSpawn and the member list per island, and load reads the same
 * keys back.
 */
package xyz.sysaro.roadtolaughtale.life;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-island resident ledger: every tracked resident, loaded or not. */
public final class LifePopulation extends SavedData {
    private static final String NAME = "roadtolaughtale_life";

    /**
     * One tracked resident; home and lastSeen are mutable so ping can refresh them in place, while
     * kind is fixed when the member is admitted.
     */
    public static final class Member {
        public final Kind kind;
        public BlockPos home;
        public long lastSeen;

        Member(Kind kind, BlockPos home, long lastSeen) {
            this.kind = kind;
            this.home = home;
            this.lastSeen = lastSeen;
        }
    }

    public static final class Island {
        /**
         * Insertion order is kept, and m_7176_ and load carry it through the ordered Members list.
         */
        public final Map<UUID, Member> members = new LinkedHashMap<>();
        public boolean filled;
        public long nextSpawn;
        public long lastAudit;

        public int count(Kind kind) {
            int n = 0;
            for (Member m : members.values()) {
                if (m.kind == kind) n++;
            }
            return n;
        }
    }

    private final Map<String, Island> islands = new HashMap<>();

    public static LifePopulation get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(LifePopulation::load, LifePopulation::new, NAME);
    }

    /**
     * Never returns null: an unknown id gets a fresh empty Island stored in the map, so a plain
     * lookup also creates an entry that m_7176_ will write.
     */
    public Island island(String id) {
        return islands.computeIfAbsent(id, k -> new Island());
    }

    /**
     * Replaces any existing entry for id, resetting its kind, home and lastSeen.
     */
    public void add(String island, UUID id, Kind kind, BlockPos home, long now) {
        island(island).members.put(id, new Member(kind, home, now));
        m_77762_();
    }

    /**
     * Unlike island(), an unknown island is not created, and m_77762_ runs only if id was actually
     * present.
     */
    public void remove(String island, UUID id) {
        Island data = islands.get(island);
        if (data != null && data.members.remove(id) != null) {
            m_77762_();
        }
    }

    /**
     * Heartbeat from a resident: refresh it if known, otherwise admit it
     * while the island holds fewer than its target plus two members.
     */
    public boolean ping(String island, UUID id, Kind kind, BlockPos home, long now, int target) {
        Island data = island(island);
        Member member = data.members.get(id);
        if (member != null) {
            member.lastSeen = now;
            member.home = home;
            return true;
        }
        // Known ids were refreshed above and are never refused; new ones are capped at max(1,
        // target) + 2, so target 5 refuses the eighth member and target 0 or less caps at 3.
        if (data.members.size() >= Math.max(1, target) + 2) {
            return false;
        }
        data.members.put(id, new Member(kind, home, now));
        m_77762_();
        return true;
    }

    /**
     * Retire residents that are stale (not seen for staleTicks), not present
     * as an entity, and whose home is ticking.
     */
    public int audit(ServerLevel level, String island, long now, long staleTicks) {
        // A missing island is not created here; it reports zero removals.
        Island data = islands.get(island);
        if (data == null) {
            return 0;
        }
        int removed = 0;
        Iterator<Map.Entry<UUID, Member>> it = data.members.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Member> e = it.next();
            Member m = e.getValue();
            // All three tests must pass: with staleTicks 2400 and lastSeen 1000, now 3400 counts
            // as stale, and m_8791_ must also give null for the UUID while Spots.ticking accepts
            // the home.
            if (now - m.lastSeen >= staleTicks && level.m_8791_(e.getKey()) == null && Spots.ticking(level, m.home)) {
                it.remove();
                removed++;
            }
        }
        if (removed > 0) {
            m_77762_();
        }
        return removed;
    }

    private static LifePopulation load(CompoundTag tag) {
        LifePopulation data = new LifePopulation();
        CompoundTag islands = tag.m_128469_("Islands");
        for (String key : islands.m_128431_()) {
            CompoundTag islandTag = islands.m_128469_(key);
            Island island = data.island(key);
            island.filled = islandTag.m_128471_("Filled");
            island.nextSpawn = islandTag.m_128454_("NextSpawn");
            // Element type 10 is the NBT compound type, matching the CompoundTag entries m_7176_
            // writes.
            ListTag members = islandTag.m_128437_("Members", 10);
            for (int i = 0; i < members.size(); i++) {
                CompoundTag memberTag = members.m_128728_(i);
                // Entries without an Id are skipped instead of failing the whole load.
                if (memberTag.m_128403_("Id")) {
                    island.members.put(memberTag.m_128342_("Id"),
                            new Member(Kind.byId(memberTag.m_128461_("Kind")),
                                    BlockPos.m_122022_(memberTag.m_128454_("Home")),
                                    memberTag.m_128454_("Seen")));
                }
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag islands = new CompoundTag();
        this.islands.forEach((key, island) -> {
            CompoundTag islandTag = new CompoundTag();
            islandTag.m_128379_("Filled", island.filled);
            islandTag.m_128356_("NextSpawn", island.nextSpawn);
            ListTag members = new ListTag();
            island.members.forEach((id, m) -> {
                CompoundTag memberTag = new CompoundTag();
                memberTag.m_128362_("Id", id);
                memberTag.m_128359_("Kind", m.kind.getId());
                memberTag.m_128356_("Home", m.home.m_121878_());
                memberTag.m_128356_("Seen", m.lastSeen);
                members.add(memberTag);
            });
            islandTag.m_128365_("Members", members);
            islands.m_128365_(key, islandTag);
        });
        tag.m_128365_("Islands", islands);
        return tag;
    }
}
