// Stand-in for net.minecraft.world.entity.animal.WaterAnimal (written from the mod's calls): a mob that breathes in water.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class WaterAnimal extends PathfinderMob {
    protected WaterAnimal(EntityType<? extends WaterAnimal> type, Level level) {
        super(type, level);
    }

    /** baseTick: full air while in water; out of it the air runs down and the animal chokes. */
    @Override
    public void m_6075_() {
        int air = m_20146_();
        super.m_6075_();
        if (m_6084_() && !m_20069_()) {
            m_20301_(air - 1);
            if (m_20146_() == -20) {
                m_20301_(0);
                m_6469_(m_269291_().m_269063_(), 2.0F);
            }
        } else {
            m_20301_(m_6062_());
        }
    }
}
