// Stand-in for net.minecraft.world.entity.LightningBolt (written from the mod's calls): strikes once on its first
// tick (unless visual only): every entity within 3 blocks is hit (Entity.thunderHit: set on fire, 5 damage); it
// disappears a few ticks later.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;
    private boolean struck;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public void m_20874_(boolean visualOnly) { this.visualOnly = visualOnly; } // setVisualOnly

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!struck && !visualOnly && m_9236_() instanceof ServerLevel level) {
            struck = true;
            for (Entity e : level.m_6249_(this, m_20191_().m_82377_(3.0, 6.0, 3.0), Entity::m_6084_)) e.m_8038_(level, this);
        }
        if (--life < -2) m_146870_();
    }

    @Override protected void m_8097_() { }
    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }
}
