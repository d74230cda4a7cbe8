// Stand-in for xyz.pixelatedw.mineminenomi.api.factions.MarineRank (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.api.factions;

public enum MarineRank {
}
