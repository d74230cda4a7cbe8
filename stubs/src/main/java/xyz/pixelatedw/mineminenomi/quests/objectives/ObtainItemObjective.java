// Stand-in for xyz.pixelatedw.mineminenomi.quests.objectives.ObtainItemObjective (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.quests.objectives;

public class ObtainItemObjective {
}
