// Stand-in for net.minecraft.world.entity.projectile.ThrowableItemProjectile (written from the mod's calls): a thrown
// projectile carrying an item stack (its default item unless one was set).
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ThrowableItemProjectile extends ThrowableProjectile implements ItemSupplier {
    private ItemStack item = ItemStack.f_41583_;

    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity shooter, Level level) {
        super(type, shooter, level);
    }

    protected abstract Item m_7881_(); // getDefaultItem

    /**
     * The stub copies the whole stack into a plain field; the game keeps a one-item copy in synced
     * entity data and skips a plain default-item stack.
     */
    public void m_37446_(ItemStack stack) { item = stack.m_41777_(); } // setItem
    protected ItemStack m_37454_() { return item.m_41619_() ? new ItemStack(m_7881_()) : item; } // getItemRaw
    @Override public ItemStack m_7846_() { return m_37454_(); } // getItem

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Item")) item = ItemStack.m_41712_(tag.m_128469_("Item"));
    }
}
