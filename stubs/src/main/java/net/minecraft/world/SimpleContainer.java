// Stand-in for net.minecraft.world.SimpleContainer (written from the mod's calls): a plain list of item slots.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    public final NonNullList<ItemStack> items;
    private List<ContainerListener> listeners;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.m_122780_(size, ItemStack.EMPTY);
    }

    public SimpleContainer(ItemStack... stacks) {
        this(stacks.length);
        for (int i = 0; i < stacks.length; i++) items.set(i, stacks[i]);
    }

    public void m_19164_(ContainerListener listener) { // addListener
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(listener);
    }

    @Override public int m_6643_() { return size; } // getContainerSize
    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < size ? items.get(slot) : ItemStack.EMPTY; } // getItem

    @Override public ItemStack m_8016_(int slot) { // removeItemNoUpdate
        ItemStack s = m_8020_(slot);
        if (s.m_41619_()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return s;
    }

    @Override public void m_6836_(int slot, ItemStack stack) { // setItem
        // This stub silently ignores an out-of-range slot. Minecraft's SimpleContainer writes
        // straight into its list, so there the same call throws an IndexOutOfBoundsException.
        if (slot < 0 || slot >= size) return;
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        items.set(slot, stack);
        m_6596_();
    }

    @Override public void m_6596_() { // setChanged
        if (listeners != null) for (ContainerListener l : List.copyOf(listeners)) l.m_5757_(this);
    }

    @Override public void m_6211_() { // clearContent
        for (int i = 0; i < size; i++) items.set(i, ItemStack.EMPTY);
        m_6596_();
    }

    /** Adds the stack to matching stacks, then to empty slots; returns what did not fit. */
    public ItemStack m_19173_(ItemStack stack) { // addItem
        if (stack.m_41619_()) return ItemStack.EMPTY;
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < size && !rest.m_41619_(); i++) {
            ItemStack s = items.get(i);
            if (!s.m_41619_() && ItemStack.m_150942_(s, rest)) {
                int move = Math.min(rest.m_41613_(), Math.min(m_6893_(), s.m_41741_()) - s.m_41613_());
                if (move > 0) { s.m_41769_(move); rest.m_41774_(move); }
            }
        }
        for (int i = 0; i < size && !rest.m_41619_(); i++) {
            if (items.get(i).m_41619_()) {
                items.set(i, rest.m_41620_(Math.min(rest.m_41613_(), Math.min(m_6893_(), rest.m_41741_()))));
            }
        }
        m_6596_();
        return rest.m_41619_() ? ItemStack.EMPTY : rest;
    }

    /** Fills the slots from a list of stack tags (as {@link #m_7927_} writes). */
    public void m_7797_(ListTag list) { // fromTag
        // Slots are emptied here without notifying listeners, so loading an empty list sends no
        // change at all. Minecraft clears through clearContent, which notifies.
        for (int i = 0; i < size; i++) items.set(i, ItemStack.EMPTY);
        for (int i = 0; i < list.size(); i++) {
            ItemStack s = ItemStack.m_41712_(list.getCompound(i));
            if (!s.m_41619_()) m_19173_(s);
        }
    }

    /** Every non-empty stack as a tag, in slot order. */
    public ListTag m_7927_() { // createTag
        ListTag list = new ListTag();
        for (ItemStack s : items) if (!s.m_41619_()) list.add(s.m_41739_(new net.minecraft.nbt.CompoundTag()));
        return list;
    }
}
