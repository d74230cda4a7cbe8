// Stand-in for xyz.pixelatedw.mineminenomi.data.entity.quest.QuestCapability (written from the add-on's calls):
// each player's quest log (four slots in progress with their objectives' progress, the finished ones with when),
// written into the player's saved data at each change, so it is saved with the player, read back at the next start
// and copied on respawn with the rest of the base mod's player data.
package xyz.pixelatedw.mineminenomi.data.entity.quest;

import java.util.*;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import xyz.pixelatedw.mineminenomi.api.WyRegistry;
import xyz.pixelatedw.mineminenomi.api.quests.Quest;
import xyz.pixelatedw.mineminenomi.api.quests.QuestId;
import xyz.pixelatedw.mineminenomi.api.quests.objectives.Objective;

public class QuestCapability {
    public static final int SLOTS = 4;
    static final String KEY = "mineminenomi:quests";
    private static final Map<Object, Map<UUID, Data>> DATA = new WeakHashMap<>(); // per server, read from the player's data once

    public static Optional<IQuestData> get(Entity entity) {
        if (!(entity instanceof Player player)) return Optional.empty();
        Data data = DATA.computeIfAbsent(player.m_20194_(), server -> new HashMap<>()).computeIfAbsent(player.m_20148_(), id -> load(player));
        data.player = player;
        return Optional.of(data);
    }

    /** An objective of one of the player's quests moved: the log is written again. */
    public static void changed(Player player) {
        Map<UUID, Data> players = DATA.get(player.m_20194_());
        Data data = players == null ? null : players.get(player.m_20148_());
        if (data != null) data.save();
    }

    private static Data load(Player player) {
        Data data = new Data();
        CompoundTag tag = player.getPersistentData().getCompound(KEY);
        Registry<QuestId<?>> quests = Registry.of(WyRegistry.Keys.QUESTS);
        ListTag inProgress = tag.getList("in_progress", Tag.TAG_COMPOUND);
        for (int i = 0; i < inProgress.size(); i++) {
            CompoundTag q = inProgress.getCompound(i);
            QuestId<?> id = quests.get(ResourceLocation.tryParse(q.getString("id")));
            Quest quest = id == null ? null : id.createQuest();
            if (quest == null) continue;
            ListTag progress = q.getList("progress", Tag.TAG_FLOAT);
            for (int o = 0; o < progress.size() && o < quest.getObjectives().size(); o++) quest.getObjectives().get(o).setProgress(player, progress.getFloat(o), false);
            data.inProgress.add(quest);
        }
        ListTag finished = tag.getList("finished", Tag.TAG_COMPOUND);
        for (int i = 0; i < finished.size(); i++) {
            QuestId<?> id = quests.get(ResourceLocation.tryParse(finished.getCompound(i).getString("id")));
            if (id != null) data.finished.put(id, finished.getCompound(i).getLong("time"));
        }
        return data;
    }

    private static class Data implements IQuestData {
        private Player player;
        private final List<Quest> inProgress = new ArrayList<>();
        private final Map<QuestId<?>, Long> finished = new LinkedHashMap<>();

        public boolean addInProgressQuest(Quest quest) {
            if (inProgress.size() >= SLOTS || hasInProgressQuest(quest.getCore())) return false;
            inProgress.add(quest);
            save();
            return true;
        }
        public void removeInProgressQuest(QuestId<?> id) { if (inProgress.removeIf(q -> q.getCore() == id)) save(); }
        public boolean hasInProgressQuest(QuestId<?> id) { return getInProgressQuest(id) != null; }
        public Quest getInProgressQuest(QuestId<?> id) {
            for (Quest q : inProgress) if (q.getCore() == id) return q;
            return null;
        }
        public List<Quest> getInProgressQuests() { return inProgress; }
        public void addFinishedQuest(QuestId<?> id, long time) { finished.put(id, time); save(); }
        public QuestId<?> getFinishedQuest(QuestId<?> id) { return finished.containsKey(id) ? id : null; }
        public boolean isQuestOnCooldown(QuestId<?> id) {
            Long at = finished.get(id);
            return at != null && player.m_9236_().m_46467_() - at < id.getRepeatCooldown();
        }

        /** Writes the log into the player's saved data. */
        void save() {
            if (player == null) return;
            CompoundTag tag = new CompoundTag();
            ListTag list = new ListTag();
            for (Quest q : inProgress) {
                CompoundTag t = new CompoundTag();
                t.putString("id", String.valueOf(q.getCore().getRegistryName()));
                ListTag progress = new ListTag();
                for (Objective o : q.getObjectives()) progress.add(FloatTag.valueOf(o.getProgress()));
                t.put("progress", progress);
                list.add(t);
            }
            tag.put("in_progress", list);
            ListTag done = new ListTag();
            finished.forEach((id, time) -> {
                CompoundTag t = new CompoundTag();
                t.putString("id", String.valueOf(id.getRegistryName()));
                t.putLong("time", time);
                done.add(t);
            });
            tag.put("finished", done);
            player.getPersistentData().put(KEY, tag);
        }
    }
}
