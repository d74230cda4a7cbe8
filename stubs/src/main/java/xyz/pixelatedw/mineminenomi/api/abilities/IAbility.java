// Stand-in for xyz.pixelatedw.mineminenomi.api.abilities.IAbility (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.api.abilities;

public interface IAbility {
    AbilityCore<?> getCore();
}
