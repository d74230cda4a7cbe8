// Stand-in for xyz.pixelatedw.mineminenomi.data.entity.ability.AbilityCapability (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.data.entity.ability;

public class AbilityCapability {
}
