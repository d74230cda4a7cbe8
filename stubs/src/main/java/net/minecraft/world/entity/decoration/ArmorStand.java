// Stand-in for net.minecraft.world.entity.decoration.ArmorStand (written from the mod's calls): a stand holding
// equipment; it does not move by itself and is not pushed.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.ARMOR_STAND, level);
        m_6034_(x, y, z);
    }

    @Override public boolean m_6094_() { return false; } // isPushable
    @Override protected void m_6138_() { } // pushEntities
}
