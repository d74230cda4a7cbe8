// Stand-in for xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.data.entity.stats;

public interface IEntityStats {
}
