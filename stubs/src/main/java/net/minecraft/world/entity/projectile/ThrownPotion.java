// Stand-in for net.minecraft.world.entity.projectile.ThrownPotion (written from the mod's calls): a thrown potion; it
// breaks (is removed) on its first hit. Its potion is the item it was given (setItem).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    /** getDefaultItem: no potion item is stood in for here; a thrown potion always gets its stack through setItem. */
    @Override protected Item m_7881_() { return ItemStack.f_41583_.m_41720_(); }
    @Override protected float m_7139_() { return 0.05F; } // getGravity

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        if (!m_9236_().f_46443_) m_146870_();
    }
}
