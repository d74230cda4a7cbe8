// Stand-in for xyz.pixelatedw.mineminenomi.data.entity.ability.IAbilityData (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.data.entity.ability;

public interface IAbilityData {
}
