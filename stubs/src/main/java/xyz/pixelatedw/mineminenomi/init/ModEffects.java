// Stand-in for xyz.pixelatedw.mineminenomi.init.ModEffects (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.init;

public class ModEffects {
}
