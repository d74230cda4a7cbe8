// Stand-in for net.minecraft.world.entity.ai.navigation.PathNavigation: plain navigation. A mob given a spot or an
// entity to reach is steered straight toward it (through its MoveControl) each tick until it is close, stuck, or
// stopped. There is no path-finding around obstacles; a one-block step is climbed by the movement itself.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob f_26494_; // mob
    protected final Level f_26495_; // level
    @Nullable private Vec3 target;
    @Nullable private Entity followed;
    protected double f_26497_; // speedModifier
    private boolean canFloat;
    private int stuckTicks;
    private Vec3 lastPos = Vec3.f_82478_;

    protected PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    /** moveTo: heads for the spot; false when the mob cannot move. */
    public boolean m_26519_(double x, double y, double z, double speed) {
        if (f_26494_.m_21525_()) return false;
        target = new Vec3(x, y, z);
        followed = null;
        f_26497_ = speed;
        stuckTicks = 0;
        return true;
    }

    /** moveTo(entity): keeps heading for the entity while it is alive. */
    public boolean m_5624_(Entity entity, double speed) {
        if (!m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed)) return false;
        followed = entity;
        return true;
    }

    public void m_26573_() { target = null; followed = null; } // stop
    public boolean m_26571_() { return target == null; } // isDone
    public void m_7008_(boolean canFloat) { this.canFloat = canFloat; } // setCanFloat

    public void m_7638_() { // tick
        if (target == null) return;
        if (followed != null) {
            if (!followed.m_6084_() || followed.m_9236_() != f_26494_.m_9236_()) { m_26573_(); return; }
            target = followed.m_20182_();
        }
        double dx = target.f_82479_ - f_26494_.m_20185_(), dz = target.f_82481_ - f_26494_.m_20189_();
        double dy = target.f_82480_ - f_26494_.m_20186_();
        double reach = Math.max(0.5, f_26494_.m_20205_() / 2.0 + 0.25) + (followed != null ? followed.m_20205_() / 2.0 : 0.0);
        if (dx * dx + dz * dz < reach * reach && Math.abs(dy) < 1.5) {
            m_26573_();
            return;
        }
        Vec3 here = f_26494_.m_20182_();
        if (here.m_82557_(lastPos) < 1.0E-4) {
            if (++stuckTicks > 60) { m_26573_(); return; }
        } else stuckTicks = 0;
        lastPos = here;
        f_26494_.m_21566_().m_6849_(target.f_82479_, target.f_82480_, target.f_82481_, f_26497_);
    }
}
