// Stand-in for net.minecraft.world.Container (written from the mod's calls): a fixed number of item slots.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int m_6643_(); // getContainerSize
    ItemStack m_8020_(int slot); // getItem
    void m_6836_(int slot, ItemStack stack); // setItem
    void m_6596_(); // setChanged

    default ItemStack m_8016_(int slot) { // removeItemNoUpdate
        ItemStack s = m_8020_(slot);
        m_6836_(slot, ItemStack.EMPTY);
        return s;
    }

    default void m_6211_() { for (int i = 0; i < m_6643_(); i++) m_6836_(i, ItemStack.EMPTY); } // clearContent

    default int m_6893_() { return 64; } // getMaxStackSize
    default boolean m_6542_(Player player) { return true; } // stillValid
    default void m_5856_(Player player) { } // startOpen
    default void m_5785_(Player player) { } // stopOpen

    /** How many of {@code item} the slots hold. */
    default int m_18947_(Item item) { // countItem
        int n = 0;
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack s = m_8020_(i);
            if (s.m_41720_() == item) n += s.m_41613_();
        }
        return n;
    }
}
