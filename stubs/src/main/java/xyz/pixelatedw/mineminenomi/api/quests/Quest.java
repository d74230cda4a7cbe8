// Stand-in for xyz.pixelatedw.mineminenomi.api.quests.Quest (written from the add-on's calls): a quest in a player's log.
package xyz.pixelatedw.mineminenomi.api.quests;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import xyz.pixelatedw.mineminenomi.api.quests.objectives.Objective;
import xyz.pixelatedw.mineminenomi.data.entity.quest.IQuestData;
import xyz.pixelatedw.mineminenomi.data.entity.quest.QuestCapability;

public abstract class Quest {
    public interface ICompleteQuestEvent {
        void check(Player player);
    }

    private final QuestId<Quest> core;
    private final List<Objective> objectives = new ArrayList<>();
    private final List<ICompleteQuestEvent> completeEvents = new ArrayList<>();

    public Quest(QuestId<Quest> core) {
        this.core = core;
    }

    public QuestId<Quest> getCore() { return core; }
    public List<Objective> getObjectives() { return objectives; }
    public void addObjectives(Objective... list) { objectives.addAll(List.of(list)); }
    public void addCompleteEvent(ICompleteQuestEvent event) { completeEvents.add(event); }

    public boolean isComplete() {
        for (Objective o : objectives) if (!o.isComplete()) return false;
        return true;
    }

    /** Puts the quest in the player's log when it has a free slot. */
    public void onQuestStart(Player player) {
        QuestCapability.get(player).ifPresent(data -> data.addInProgressQuest(this));
    }

    /** When every objective is done: runs the rewards and moves the quest to the finished list. */
    public boolean tryComplete(Player player) {
        IQuestData data = QuestCapability.get(player).orElse(null);
        if (data == null || !isComplete() || !data.hasInProgressQuest(core)) return false;
        for (ICompleteQuestEvent event : completeEvents) event.check(player);
        data.removeInProgressQuest(core);
        data.addFinishedQuest(core, player.m_9236_().m_46467_());
        return true;
    }
}
