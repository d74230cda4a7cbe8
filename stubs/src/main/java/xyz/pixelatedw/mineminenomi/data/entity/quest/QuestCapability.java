// Stand-in for xyz.pixelatedw.mineminenomi.data.entity.quest.QuestCapability (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.data.entity.quest;

public class QuestCapability {
}
