// Stand-in for net.minecraft.server.PlayerAdvancements (written from the mod's calls): one player's granted criteria.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AdvancementEvent;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<ResourceLocation, Set<String>> granted = new LinkedHashMap<>();

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    /** Grants one criterion; when that completes the advancement, posts AdvancementEarnEvent. True if it was new. */
    public boolean m_135988_(Advancement advancement, String criterion) { // award
        if (!advancement.criteria().isEmpty() && !advancement.criteria().contains(criterion)) return false;
        boolean wasDone = isDone(advancement);
        if (!granted.computeIfAbsent(advancement.m_138327_(), id -> new LinkedHashSet<>()).add(criterion)) return false;
        if (!wasDone && isDone(advancement)) MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, advancement));
        return true;
    }

    public boolean isDone(Advancement advancement) {
        Set<String> got = granted.getOrDefault(advancement.m_138327_(), Set.of());
        if (advancement.criteria().isEmpty()) return !got.isEmpty();
        for (Set<String> group : advancement.requirements()) if (java.util.Collections.disjoint(group, got)) return false;
        return true;
    }

    public Set<String> grantedCriteria(ResourceLocation id) { return granted.getOrDefault(id, Set.of()); }

    /**
     * Minecraft stores progress per player as a JSON file with each criterion's grant time, not as
     * a tag of criterion names.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        granted.forEach((id, crit) -> {
            ListTag list = new ListTag();
            crit.forEach(c -> list.add(StringTag.valueOf(c)));
            tag.put(id.toString(), list);
        });
        return tag;
    }

    public void load(CompoundTag tag) {
        granted.clear();
        for (String key : tag.getAllKeys()) {
            ListTag list = tag.getList(key, 8);
            Set<String> crit = new LinkedHashSet<>();
            for (int i = 0; i < list.size(); i++) crit.add(list.getString(i));
            granted.put(new ResourceLocation(key), crit);
        }
    }
}
