// Stand-in for xyz.pixelatedw.mineminenomi.data.entity.ability.IAbilityData (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.data.entity.ability;

import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityUnlock;
import xyz.pixelatedw.mineminenomi.api.abilities.IAbility;

public interface IAbilityData {
    void addUnlockedAbility(AbilityCore<?> core, AbilityUnlock unlock);
    boolean hasUnlockedAbility(AbilityCore<?> core);
    boolean hasEquippedAbility(AbilityCore<?> core);
    boolean setEquippedAbility(int slot, IAbility ability);
}
