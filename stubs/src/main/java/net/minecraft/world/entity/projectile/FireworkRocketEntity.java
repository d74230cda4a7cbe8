// Stand-in for net.minecraft.world.entity.projectile.FireworkRocketEntity (written from the mod's calls): a rocket that
// climbs for its flight time (from the item's "Fireworks.Flight") and then bursts (is removed); drawing does nothing.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Projectile {
    private ItemStack item = ItemStack.f_41583_;
    private int life;
    private int lifetime;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.FIREWORK_ROCKET, level);
        m_6034_(x, y, z);
        this.item = stack.m_41777_();
        int flight = 1;
        CompoundTag tag = item.m_41784_();
        if (tag.m_128441_("Fireworks")) flight += tag.m_128469_("Fireworks").m_128445_("Flight");
        m_20334_(f_19796_.m_188583_() * 0.001, 0.05, f_19796_.m_188583_() * 0.001);
        this.lifetime = 10 * flight + f_19796_.m_188503_(6) + f_19796_.m_188503_(7);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        var m = m_20184_();
        m_20334_(m.f_82479_ * 1.15, m.f_82480_ + 0.04, m.f_82481_ * 1.15);
        m_6034_(m_20185_() + m.f_82479_, m_20186_() + m.f_82480_, m_20189_() + m.f_82481_);
        // On passing its lifetime the stub only removes the rocket, while the game makes it
        // explode first, with particles and possibly damage to nearby entities.
        if (++life > lifetime && m_9236_() != null && !m_9236_().f_46443_) m_146870_();
    }

    @Override protected void m_8097_() { }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Life", life);
        tag.m_128405_("LifeTime", lifetime);
        if (!item.m_41619_()) tag.m_128365_("FireworksItem", item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        life = tag.m_128451_("Life");
        lifetime = tag.m_128451_("LifeTime");
        if (tag.m_128441_("FireworksItem")) item = ItemStack.m_41712_(tag.m_128469_("FireworksItem"));
    }
}
