// Stand-in for xyz.pixelatedw.mineminenomi.api.abilities.AbilityUnlock (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.api.abilities;

public class AbilityUnlock {
}
