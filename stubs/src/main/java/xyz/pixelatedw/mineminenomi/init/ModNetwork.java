// Stand-in for xyz.pixelatedw.mineminenomi.init.ModNetwork (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.init;

public class ModNetwork {
}
