// Stand-in for xyz.pixelatedw.mineminenomi.api.damagesources.IDamageSourceHandler (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.api.damagesources;

public interface IDamageSourceHandler {
}
