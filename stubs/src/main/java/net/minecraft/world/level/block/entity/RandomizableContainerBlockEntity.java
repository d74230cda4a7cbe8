// Stand-in for net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity (written from the mod's
// calls): a block entity with item slots that may carry a loot table, filled from it when first opened.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public abstract class RandomizableContainerBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity implements net.minecraft.world.Container {
    @Nullable protected ResourceLocation lootTable;
    protected long lootTableSeed;
    private final ItemStack[] items;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        this.items = new ItemStack[size];
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    /** setLootTable (static): gives the container at {@code pos} a loot table with a seed from {@code random}. */
    public static void m_222766_(BlockGetter level, RandomSource random, BlockPos pos, ResourceLocation lootTable) {
        if (level.m_7702_(pos) instanceof RandomizableContainerBlockEntity container) {
            container.setLootTable(lootTable, random.m_188505_());
        }
    }

    public void setLootTable(@Nullable ResourceLocation lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
        setChanged();
    }
    @Nullable public ResourceLocation getLootTable() { return lootTable; }

    /** unpackLootTable: the opening player fills the slots from the loot table (by its seed, else the level's random)
     *  and the table is forgotten. */
    public void unpackLootTable(@Nullable Player player) {
        // A null player returns here with the table kept; the game's version still unpacks without
        // a player, for example for hoppers or breaking, as long as the level has a server.
        if (lootTable == null || player == null || player.m_9236_().f_46443_) return;
        LootTable table = LootTable.byId(lootTable);
        lootTable = null;
        if (table != null) table.fill(this, lootTableSeed == 0L ? player.m_9236_().m_213780_() : RandomSource.m_216335_(lootTableSeed));
        setChanged();
    }

    @Override public void load(CompoundTag tag) {
        super.load(tag);
        java.util.Arrays.fill(items, ItemStack.EMPTY);
        if (tag.contains("LootTable", Tag.TAG_STRING)) {
            lootTable = new ResourceLocation(tag.getString("LootTable"));
            lootTableSeed = tag.getLong("LootTableSeed");
        } else {
            lootTable = null;
            ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                int slot = entry.getByte("Slot") & 255;
                if (slot < items.length) items[slot] = ItemStack.m_41712_(entry);
            }
        }
    }

    @Override protected void saveAdditional(CompoundTag tag) {
        super.saveAdditional(tag);
        if (lootTable != null) {
            tag.putString("LootTable", lootTable.toString());
            if (lootTableSeed != 0L) tag.putLong("LootTableSeed", lootTableSeed);
            return;
        }
        ListTag list = new ListTag();
        for (int i = 0; i < items.length; i++) {
            if (items[i].m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putByte("Slot", (byte) i);
            items[i].m_41739_(entry);
            list.add(entry);
        }
        tag.put("Items", list);
    }

    // ---------------------------------------------------------------- Container

    public int m_6643_() { return items.length; } // getContainerSize
    /**
     * Unlike the game's container, getItem and the other slot calls do not unpack the loot table
     * first, and out-of-range slots give EMPTY or are ignored instead of throwing.
     */
    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; } // getItem
    public ItemStack m_8016_(int slot) { // removeItemNoUpdate
        ItemStack s = m_8020_(slot);
        if (slot >= 0 && slot < items.length) items[slot] = ItemStack.EMPTY;
        return s;
    }
    public void m_6836_(int slot, ItemStack stack) { // setItem
        if (slot < 0 || slot >= items.length) return;
        items[slot] = stack == null ? ItemStack.EMPTY : stack;
        if (!items[slot].m_41619_() && items[slot].m_41613_() > m_6893_()) items[slot].m_41764_(m_6893_());
        setChanged();
    }
    public void m_6211_() { // clearContent
        java.util.Arrays.fill(items, ItemStack.EMPTY);
        setChanged();
    }
    @Override public void m_6596_() { setChanged(); } // setChanged
}
