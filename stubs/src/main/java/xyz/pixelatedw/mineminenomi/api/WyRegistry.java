// Stand-in for xyz.pixelatedw.mineminenomi.api.WyRegistry (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.api;

public class WyRegistry {
}
