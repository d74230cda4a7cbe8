// Stand-in for net.minecraft.world.item.alchemy.PotionUtils (written from the mod's calls): the potion an item holds.
package net.minecraft.world.item.alchemy;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class PotionUtils {
    /** The potion named by the stack's "Potion" tag ("minecraft:water"...), EMPTY if none or unknown. */
    public static Potion m_43579_(ItemStack stack) { // getPotion
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.contains("Potion", 8)) return Potions.f_43598_;
        String id = tag.getString("Potion");
        Potion p = Potions.BY_NAME.get(id.startsWith("minecraft:") ? id.substring(10) : id);
        return p == null ? Potions.f_43598_ : p;
    }
}
