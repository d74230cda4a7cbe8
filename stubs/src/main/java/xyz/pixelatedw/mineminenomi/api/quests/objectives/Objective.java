// Stand-in for xyz.pixelatedw.mineminenomi.api.quests.objectives.Objective (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.api.quests.objectives;

public class Objective {
}
