// Stand-in for net.minecraft.world.entity.ai.control.LookControl (written from the mod's calls): turns a mob's head
// (and pitch) toward a point or entity, a limited number of degrees per tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob f_24937_; // mob
    protected float f_24938_, f_24939_; // yMaxRotSpeed, xMaxRotAngle
    protected int f_186068_; // lookAtCooldown
    protected double f_24941_, f_24942_, f_24943_; // wantedX, wantedY, wantedZ

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    public void m_24960_(Entity e, float yMax, float xMax) { m_24950_(e.m_20185_(), e.m_20188_(), e.m_20189_(), yMax, xMax); } // setLookAt
    public void setLookAt(Entity e, float yMax, float xMax) { m_24960_(e, yMax, xMax); }
    public void m_24946_(double x, double y, double z) { m_24950_(x, y, z, f_24937_.m_21529_(), f_24937_.m_8085_()); } // setLookAt

    public void m_24950_(double x, double y, double z, float yMax, float xMax) { // setLookAt
        f_24941_ = x;
        f_24942_ = y;
        f_24943_ = z;
        f_24938_ = yMax;
        f_24939_ = xMax;
        f_186068_ = 2;
    }

    /**
     * Unlike vanilla, this tick does not zero the pitch at the start of each tick and does not
     * keep head yaw near body yaw while the mob is navigating.
     */
    public void m_8128_() { // tick
        Mob mob = f_24937_;
        if (f_186068_ > 0) {
            f_186068_--;
            double dx = f_24941_ - mob.m_20185_(), dy = f_24942_ - mob.m_20188_(), dz = f_24943_ - mob.m_20189_();
            double h = Math.sqrt(dx * dx + dz * dz);
            if (h > 1.0E-5 || Math.abs(dy) > 1.0E-5) {
                float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
                float pitch = (float) -Math.toDegrees(Math.atan2(dy, h));
                mob.m_5616_(rotateTowards(mob.m_6080_(), yaw, f_24938_));
                mob.m_146926_(rotateTowards(mob.m_146909_(), pitch, f_24939_));
            }
        } else {
            mob.m_5616_(rotateTowards(mob.m_6080_(), mob.f_20883_, 10.0F));
        }
    }

    protected float rotateTowards(float from, float to, float max) {
        float d = MoveControl.wrap(to - from);
        return from + Math.max(-max, Math.min(max, d));
    }
}
