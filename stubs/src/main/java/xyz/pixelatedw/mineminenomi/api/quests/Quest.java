// Stand-in for xyz.pixelatedw.mineminenomi.api.quests.Quest (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.api.quests;

public class Quest {
}
