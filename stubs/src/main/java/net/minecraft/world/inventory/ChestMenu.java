// Stand-in for net.minecraft.world.inventory.ChestMenu (written from the mod's calls): rows of 9 slots over a container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        this.rows = rows;
        container.m_5856_(playerInventory.f_35978_);
        // The stub skips the game's check that the container has at least rows * 9 slots, which
        // throws on a smaller container.
        for (int i = 0; i < rows * 9; i++) m_38897_(new Slot(container, i));
        addPlayerSlots(playerInventory);
    }

    public static ChestMenu m_39237_(int containerId, Inventory inventory, Container container) { // threeRows
        return new ChestMenu(MenuType.f_39959_, containerId, inventory, container, 3);
    }

    @Override public boolean m_6875_(Player player) { return container.m_6542_(player); } // stillValid

    @Override public ItemStack m_7648_(Player player, int index) { // quickMoveStack
        if (index < 0 || index >= f_38839_.size()) return ItemStack.EMPTY;
        Slot slot = f_38839_.get(index);
        ItemStack stack = slot.m_7993_();
        if (stack.m_41619_()) return ItemStack.EMPTY;
        ItemStack before = stack.m_41777_();
        int chest = rows * 9;
        boolean moved = index < chest ? m_38903_(stack, chest, f_38839_.size(), true) : m_38903_(stack, 0, chest, false);
        if (stack.m_41619_()) slot.m_5852_(ItemStack.EMPTY); else slot.container.m_6596_();
        return moved ? before : ItemStack.EMPTY;
    }

    @Override public void m_6877_(Player player) { // removed
        super.m_6877_(player);
        container.m_5785_(player);
    }
}
