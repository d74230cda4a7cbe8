// Stand-in for net.minecraft.world.entity.projectile.ItemSupplier: an entity that shows an item (thrown items).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.item.ItemStack;

public interface ItemSupplier {
    ItemStack m_7846_(); // getItem
}
