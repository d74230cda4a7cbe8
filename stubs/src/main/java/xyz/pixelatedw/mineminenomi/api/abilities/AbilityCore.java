// Stand-in for xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.api.abilities;

public class AbilityCore<A extends xyz.pixelatedw.mineminenomi.api.abilities.IAbility> {
}
