// Stand-in for xyz.pixelatedw.mineminenomi.data.entity.quest.QuestCapability (written from the add-on's calls):
// each player's quest log (four slots in progress, the finished ones with when), kept while its server runs.
package xyz.pixelatedw.mineminenomi.data.entity.quest;

import java.util.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import xyz.pixelatedw.mineminenomi.api.quests.Quest;
import xyz.pixelatedw.mineminenomi.api.quests.QuestId;

public class QuestCapability {
    public static final int SLOTS = 4;
    private static final Map<Object, Map<UUID, Data>> DATA = new WeakHashMap<>(); // per server: a new world starts empty

    public static Optional<IQuestData> get(Entity entity) {
        if (!(entity instanceof Player player)) return Optional.empty();
        Data data = DATA.computeIfAbsent(player.m_20194_(), server -> new HashMap<>()).computeIfAbsent(player.m_20148_(), id -> new Data());
        data.player = player;
        return Optional.of(data);
    }

    private static class Data implements IQuestData {
        private Player player;
        private final List<Quest> inProgress = new ArrayList<>();
        private final Map<QuestId<?>, Long> finished = new LinkedHashMap<>();

        public boolean addInProgressQuest(Quest quest) {
            if (inProgress.size() >= SLOTS || hasInProgressQuest(quest.getCore())) return false;
            return inProgress.add(quest);
        }
        public void removeInProgressQuest(QuestId<?> id) { inProgress.removeIf(q -> q.getCore() == id); }
        public boolean hasInProgressQuest(QuestId<?> id) { return getInProgressQuest(id) != null; }
        public Quest getInProgressQuest(QuestId<?> id) {
            for (Quest q : inProgress) if (q.getCore() == id) return q;
            return null;
        }
        public List<Quest> getInProgressQuests() { return inProgress; }
        public void addFinishedQuest(QuestId<?> id, long time) { finished.put(id, time); }
        public QuestId<?> getFinishedQuest(QuestId<?> id) { return finished.containsKey(id) ? id : null; }
        public boolean isQuestOnCooldown(QuestId<?> id) {
            Long at = finished.get(id);
            return at != null && player.m_9236_().m_46467_() - at < id.getRepeatCooldown();
        }
    }
}
