// Stand-in for net.minecraft.world.inventory.Slot (written from the mod's calls): one container slot of a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    public int index;

    public Slot(Container container, int slot) {
        this.container = container;
        this.slot = slot;
    }

    public ItemStack m_7993_() { return container.m_8020_(slot); } // getItem
    public void m_5852_(ItemStack stack) { container.m_6836_(slot, stack); } // set
}
