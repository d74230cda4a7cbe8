// Stand-in for xyz.pixelatedw.mineminenomi.init.ModFactions (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.init;

public class ModFactions {
}
