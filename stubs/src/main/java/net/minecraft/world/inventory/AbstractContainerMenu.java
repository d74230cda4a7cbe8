// Stand-in for net.minecraft.world.inventory.AbstractContainerMenu (written from the mod's calls): an open menu's slots.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int f_38840_; // containerId
    private final MenuType<?> menuType;
    public final List<Slot> f_38839_ = new ArrayList<>(); // slots
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    protected Slot m_38897_(Slot slot) { // addSlot
        slot.index = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    /** Adds the player's 27 main slots then the 9 hotbar slots. */
    protected void addPlayerSlots(Inventory inventory) {
        for (int i = 9; i < 36; i++) m_38897_(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) m_38897_(new Slot(inventory, i));
    }

    public Slot m_38853_(int index) { return f_38839_.get(index); } // getSlot

    public abstract boolean m_6875_(Player player); // stillValid
    public abstract ItemStack m_7648_(Player player, int index); // quickMoveStack

    /** A click on a slot: PICKUP swaps or merges with the carried stack, QUICK_MOVE moves it across. */
    public void m_150399_(int slotId, int button, ClickType type, Player player) { // clicked
        if (slotId < 0 || slotId >= f_38839_.size()) return;
        Slot slot = f_38839_.get(slotId);
        if (type == ClickType.QUICK_MOVE) {
            m_7648_(player, slotId);
        } else if (type == ClickType.PICKUP) {
            ItemStack in = slot.m_7993_();
            if (!carried.m_41619_() && !in.m_41619_() && ItemStack.m_150942_(carried, in)) {
                int move = Math.min(carried.m_41613_(), in.m_41741_() - in.m_41613_());
                in.m_41769_(move);
                carried.m_41774_(move);
                slot.container.m_6596_();
            } else {
                slot.m_5852_(carried);
                carried = in;
            }
        }
    }

    /** Moves the stack into the slots [from, to), merging first; true if anything moved. */
    protected boolean m_38903_(ItemStack stack, int from, int to, boolean reverse) { // moveItemStackTo
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int k = 0; k < to - from && !stack.m_41619_(); k++) {
                Slot slot = f_38839_.get(reverse ? to - 1 - k : from + k);
                ItemStack in = slot.m_7993_();
                if (pass == 0 && !in.m_41619_() && ItemStack.m_150942_(in, stack)) {
                    int move = Math.min(stack.m_41613_(), in.m_41741_() - in.m_41613_());
                    if (move > 0) { in.m_41769_(move); stack.m_41774_(move); slot.container.m_6596_(); moved = true; }
                } else if (pass == 1 && in.m_41619_()) {
                    slot.m_5852_(stack.m_41620_(stack.m_41613_()));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** Closing: what the cursor holds goes back to the player. */
    public void m_6877_(Player player) { // removed
        if (!carried.m_41619_()) {
            if (!player.m_150109_().m_36054_(carried)) player.m_36176_(carried, false);
            carried = ItemStack.EMPTY;
        }
    }
}
