// Stand-in for xyz.pixelatedw.mineminenomi.abilities.haki.HakiHelper (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.abilities.haki;

import net.minecraft.world.entity.LivingEntity;
import xyz.pixelatedw.mineminenomi.data.entity.ability.AbilityCapability;

public class HakiHelper {
    // Abilities are switched on by the base mod's combat bar, which this host doesn't have: an ability counts as
    // active once it is equipped.
    public static boolean hasHardeningActive(LivingEntity entity) {
        return AbilityCapability.get(entity).map(a -> a.hasEquippedAbility(BusoshokuHakiHardeningAbility.INSTANCE.get())).orElse(false);
    }
    public static boolean hasImbuingActive(LivingEntity entity) { return false; }
    public static boolean hasAdvancedBusoActive(LivingEntity entity) { return false; }
    public static boolean hasBusoFullbodyActive(LivingEntity entity) { return false; }
}
