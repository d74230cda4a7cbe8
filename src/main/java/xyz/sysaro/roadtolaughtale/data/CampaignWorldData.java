/*
 * Keeps campaign state as SavedData tied to the overworld: per-key NPC records holding a UUID and
 * a missingSince long, a set of structure keys whose sky stones were found, and per-structure
 * failure counts. get loads or creates the instance under one ID, load and m_7176_ mirror the same
 * NBT layout, and each mutator calls m_77762_ only when something changed, so the data is written
 * on the next save.
 */
package xyz.sysaro.roadtolaughtale.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * États de la campagne persistés dans le monde Overworld :
 *  - {@link Npc} : UUID suivi + instant de disparition d'un PNJ de campagne ;
 *  - pierres célestes trouvées par structure + compteurs d'échecs.
 */
public class CampaignWorldData extends SavedData {

    private static final String ID = "roadtolaughtale_campaign";

    /** Suivi d'un PNJ de campagne par son identifiant. */
    public static final class Npc {
        @Nullable
        public UUID uuid;
        /** Instant de la disparition. */
        public long missingSince;
    }

    private final Map<String, Npc> npcs = new HashMap<>();
    private final Set<String> skyStones = new HashSet<>();
    private final Map<String, Integer> skyFailures = new HashMap<>();

    public static CampaignWorldData get(MinecraftServer server) {
        // The data always lives in the overworld's storage, whichever dimension the caller is in;
        // with no saved data yet, a new empty instance is created.
        return server.m_129783_().m_8895_().m_164861_(
                CampaignWorldData::load, CampaignWorldData::new, ID);
    }

    public static CampaignWorldData load(CompoundTag nbt) {
        CampaignWorldData data = new CampaignWorldData();
        CompoundTag npcs = nbt.m_128469_("Npcs");
        for (String key : npcs.m_128431_()) {
            CompoundTag tag = npcs.m_128469_(key);
            Npc npc = new Npc();
            // An absent Uuid key gives null, matching the save side, which omits the key when uuid
            // is null.
            npc.uuid = tag.m_128403_("Uuid") ? tag.m_128342_("Uuid") : null;
            npc.missingSince = tag.m_128454_("MissingSince");
            data.npcs.put(key, npc);
        }
        // 8 = type NBT des chaînes
        ListTag stones = nbt.m_128437_("SkyStones", 8);
        for (int i = 0; i < stones.size(); i++) {
            data.skyStones.add(stones.m_128778_(i));
        }
        CompoundTag failures = nbt.m_128469_("SkyFailures");
        for (String key : failures.m_128431_()) {
            data.skyFailures.put(key, failures.m_128451_(key));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        CompoundTag npcs = new CompoundTag();
        this.npcs.forEach((key, npc) -> {
            CompoundTag tag = new CompoundTag();
            if (npc.uuid != null) {
                tag.m_128362_("Uuid", npc.uuid);
            }
            // missingSince is always written, so an NPC with no UUID still keeps its timestamp.
            tag.m_128356_("MissingSince", npc.missingSince);
            npcs.m_128365_(key, tag);
        });
        nbt.m_128365_("Npcs", npcs);
        ListTag stones = new ListTag();
        for (String key : skyStones) {
            stones.add(StringTag.m_129297_(key));
        }
        nbt.m_128365_("SkyStones", stones);
        CompoundTag failures = new CompoundTag();
        // Each counter becomes an int tag keyed by its structure, which load reads back with
        // m_128451_.
        skyFailures.forEach(failures::m_128405_);
        nbt.m_128365_("SkyFailures", failures);
        return nbt;
    }

    // --- PNJ de campagne ---

    public Npc npc(String key) {
        // A first lookup stores an empty record (null UUID, missingSince 0) without marking the
        // data dirty; it is still saved once any later change marks it.
        return npcs.computeIfAbsent(key, k -> new Npc());
    }

    public void setNpc(String key, @Nullable UUID uuid, long missingSince) {
        Npc npc = npc(key);
        // Dirty is marked only on a real change, so repeating the same uuid and timestamp causes
        // no save.
        if (!Objects.equals(npc.uuid, uuid) || npc.missingSince != missingSince) {
            npc.uuid = uuid;
            npc.missingSince = missingSince;
            m_77762_();
        }
    }

    /** Oublie les PNJ de campagne (pas les pierres trouvées). */
    public void forgetNpcs() {
        npcs.clear();
        m_77762_();
    }

    // --- Pierres célestes ---

    public boolean hasSkyStones(String structureKey) {
        return skyStones.contains(structureKey);
    }

    public void markSkyStones(String structureKey) {
        // Set.add returns false for a key already present, so marking a structure twice does not
        // dirty the data.
        if (skyStones.add(structureKey)) {
            m_77762_();
        }
    }

    /** Compte un échec ; retourne le total pour cette structure. */
    public int failSkyStones(String structureKey) {
        // A new key starts at 1 and each call adds 1, so a third failure returns 3; unlike the
        // other mutators, this one always marks dirty.
        int count = skyFailures.merge(structureKey, 1, Integer::sum);
        m_77762_();
        return count;
    }
}
