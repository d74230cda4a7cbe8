// Stand-in for net.minecraft.world.entity.player.Inventory (written from the mod's calls): 36 slots (0-8 the
// hotbar), 4 armour slots (36-39, feet first) and the offhand (40).
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Maps 41 slots onto main, armour and offhand lists; unlike Minecraft, setChanged here does
 * nothing and no change counter is kept.
 */
public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.EMPTY); // items
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.EMPTY); // armor
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.EMPTY); // offhand
    public int f_35977_; // selected
    public final Player f_35978_; // player
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);

    public Inventory(Player player) { this.f_35978_ = player; }

    public ItemStack m_36056_() { return f_35974_.get(f_35977_); } // getSelected

    // ---- Container ----

    @Override public int m_6643_() { return 41; } // getContainerSize

    private NonNullList<ItemStack> listOf(int slot) { return slot < 36 ? f_35974_ : slot < 40 ? f_35975_ : f_35976_; }
    private int indexOf(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : 0; }

    @Override public ItemStack m_8020_(int slot) { // getItem
        return slot < 0 || slot >= 41 ? ItemStack.EMPTY : listOf(slot).get(indexOf(slot));
    }

    @Override public void m_6836_(int slot, ItemStack stack) { // setItem
        if (slot >= 0 && slot < 41) listOf(slot).set(indexOf(slot), stack);
    }

    @Override public ItemStack m_8016_(int slot) { // removeItemNoUpdate
        ItemStack s = m_8020_(slot);
        m_6836_(slot, ItemStack.EMPTY);
        return s;
    }

    @Override public void m_6596_() { } // setChanged
    @Override public void m_6211_() { for (List<ItemStack> l : compartments) l.replaceAll(s -> ItemStack.EMPTY); } // clearContent

    // ---- adding and taking ----

    /** Puts the stack into matching stacks, then empty main slots; true when all of it fitted. */
    public boolean m_36054_(ItemStack stack) { // add
        if (stack.m_41619_()) return false;
        if (f_35978_ != null && f_35978_.m_150110_().f_35937_) { // creative: a full copy always fits
            addCopy(stack.m_41777_());
            stack.m_41764_(0);
            return true;
        }
        return addCopy(stack);
    }

    private boolean addCopy(ItemStack stack) {
        // Merges into main slots in index order only; Minecraft tries the selected slot and then
        // the offhand first.
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            ItemStack s = f_35974_.get(i);
            if (!s.m_41619_() && ItemStack.m_150942_(s, stack)) {
                int move = Math.min(stack.m_41613_(), Math.min(s.m_41741_(), m_6893_()) - s.m_41613_());
                if (move > 0) { s.m_41769_(move); stack.m_41774_(move); }
            }
        }
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) f_35974_.set(i, stack.m_41620_(Math.min(stack.m_41613_(), stack.m_41741_())));
        }
        return stack.m_41619_();
    }

    public boolean m_36063_(ItemStack stack) { // contains
        for (List<ItemStack> l : compartments) for (ItemStack s : l) if (!s.m_41619_() && ItemStack.m_150942_(s, stack)) return true;
        return false;
    }

    /**
     * Counts the stacks matching {@code test} (also in {@code craftSlots}); with {@code max} != 0 removes up to
     * {@code max} of them (all when negative). Returns the number counted or removed.
     */
    public int m_36022_(Predicate<ItemStack> test, int max, Container craftSlots) { // clearOrCountMatchingItems
        // Leaves out the stack carried on the open menu's cursor, which Minecraft also counts or
        // clears.
        int done = 0;
        for (int slot = 0; slot < 41; slot++) done += clear(test, max < 0 ? -1 : max - done, max, slot, this);
        if (craftSlots != null) for (int slot = 0; slot < craftSlots.m_6643_(); slot++) done += clear(test, max < 0 ? -1 : max - done, max, slot, craftSlots);
        return done;
    }

    private static int clear(Predicate<ItemStack> test, int left, int max, int slot, Container c) {
        ItemStack s = c.m_8020_(slot);
        if (s.m_41619_() || !test.test(s)) return 0;
        if (max == 0) return s.m_41613_();
        if (left == 0) return 0;
        int n = left < 0 ? s.m_41613_() : Math.min(left, s.m_41613_());
        s.m_41774_(n);
        if (s.m_41619_()) c.m_6836_(slot, ItemStack.EMPTY);
        return n;
    }

    /** Ticks every stack (inventoryTick) and the worn armour (onArmorTick). */
    public void m_36068_() { // tick
        // Only the main slots get inventoryTick here; Minecraft also runs it on the armour and
        // offhand stacks.
        for (int i = 0; i < 36; i++) {
            ItemStack s = f_35974_.get(i);
            if (!s.m_41619_()) s.m_41666_(f_35978_.m_9236_(), f_35978_, i, i == f_35977_);
        }
        for (ItemStack s : f_35975_) if (!s.m_41619_()) s.m_41720_().onArmorTick(s, f_35978_.m_9236_(), f_35978_);
    }

    // ---- NBT ----

    public ListTag m_36026_(ListTag list) { // save
        for (int slot = 0; slot < 41; slot++) {
            ItemStack s = m_8020_(slot);
            if (s.m_41619_()) continue;
            CompoundTag t = new CompoundTag();
            t.putByte("Slot", (byte) (slot < 36 ? slot : slot < 40 ? 100 + slot - 36 : 150));
            list.add(s.m_41739_(t));
        }
        return list;
    }

    public void m_36035_(ListTag list) { // load
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            int b = t.getByte("Slot") & 255;
            int slot = b < 36 ? b : b >= 100 && b < 104 ? 36 + b - 100 : b == 150 ? 40 : -1;
            if (slot >= 0) m_6836_(slot, ItemStack.m_41712_(t));
        }
    }
}
