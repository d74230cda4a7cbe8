// Stand-in for xyz.pixelatedw.mineminenomi.api.abilities.AbilityExplosion (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.api.abilities;

public class AbilityExplosion {
}
