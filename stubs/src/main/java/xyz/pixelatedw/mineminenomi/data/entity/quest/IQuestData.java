// Stand-in for xyz.pixelatedw.mineminenomi.data.entity.quest.IQuestData (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.data.entity.quest;

import java.util.List;
import xyz.pixelatedw.mineminenomi.api.quests.Quest;
import xyz.pixelatedw.mineminenomi.api.quests.QuestId;

public interface IQuestData {
    boolean addInProgressQuest(Quest quest);
    void removeInProgressQuest(QuestId<?> id);
    boolean hasInProgressQuest(QuestId<?> id);
    Quest getInProgressQuest(QuestId<?> id);
    List<Quest> getInProgressQuests();
    void addFinishedQuest(QuestId<?> id, long time);
    /** The finished quest's id, or null. */
    QuestId<?> getFinishedQuest(QuestId<?> id);
    boolean isQuestOnCooldown(QuestId<?> id);
}
