// Stand-in for xyz.pixelatedw.mineminenomi.api.WyHelper (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.api;

public class WyHelper {
}
