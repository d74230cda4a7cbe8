// Stand-in for net.minecraft.world.inventory.CraftingMenu (written from the mod's calls): a 3x3 grid (no recipes here).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CraftingMenu extends AbstractContainerMenu {
    private final SimpleContainer craftSlots = new SimpleContainer(9);
    private final ContainerLevelAccess access;

    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.f_39969_, containerId);
        this.access = access;
        for (int i = 0; i < 9; i++) m_38897_(new Slot(craftSlots, i));
        addPlayerSlots(inventory);
    }

    @Override public boolean m_6875_(Player player) { return true; } // stillValid
    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.EMPTY; } // quickMoveStack

    @Override public void m_6877_(Player player) { // removed: the grid goes back to the player
        super.m_6877_(player);
        for (int i = 0; i < 9; i++) {
            ItemStack s = craftSlots.m_8016_(i);
            if (!s.m_41619_() && !player.m_150109_().m_36054_(s)) player.m_36176_(s, false);
        }
    }
}
