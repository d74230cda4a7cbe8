// Stand-in for xyz.pixelatedw.mineminenomi.data.entity.quest.IQuestData (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.data.entity.quest;

public interface IQuestData {
}
