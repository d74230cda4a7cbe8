// Stand-in for xyz.pixelatedw.mineminenomi.api.helpers.ItemsHelper (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.api.helpers;

import net.minecraft.world.item.ItemStack;

public class ItemsHelper {
    /** Kairoseki weapons are the base mod's own items, which this host doesn't hold: a stack is one if its tag says so. */
    public static boolean isKairosekiWeapon(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41783_() != null && stack.m_41783_().m_128471_("isKairoseki");
    }
}
