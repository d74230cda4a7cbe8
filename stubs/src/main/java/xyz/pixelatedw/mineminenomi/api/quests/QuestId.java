// Stand-in for xyz.pixelatedw.mineminenomi.api.quests.QuestId (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.api.quests;

public class QuestId {
}
