// Stand-in for net.minecraft.world.inventory.InventoryMenu (written from the mod's calls): the player's own menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private final SimpleContainer craftSlots = new SimpleContainer(4);

    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        // The stub lacks the game's result, armour and offhand slots, so slot indices differ.
        for (int i = 0; i < 4; i++) m_38897_(new Slot(craftSlots, i));
        addPlayerSlots(inventory);
    }

    public Container m_39730_() { return craftSlots; } // getCraftSlots

    @Override public boolean m_6875_(Player player) { return true; } // stillValid
    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.EMPTY; } // quickMoveStack
}
