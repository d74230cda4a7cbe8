// Stand-in for xyz.pixelatedw.mineminenomi.abilities.haki.BusoshokuHakiHardeningAbility (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.abilities.haki;

public class BusoshokuHakiHardeningAbility {
}
