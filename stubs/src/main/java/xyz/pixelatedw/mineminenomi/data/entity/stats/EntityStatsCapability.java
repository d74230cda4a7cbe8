// Stand-in for xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.data.entity.stats;

public class EntityStatsCapability {
}
