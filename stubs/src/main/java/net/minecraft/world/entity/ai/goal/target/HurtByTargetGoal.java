// Stand-in for net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal (written from the mod's calls): targets
// whoever last hurt the mob (unless of an ignored class), optionally alerting nearby mobs of the same kind.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] toIgnoreDamage;
    private boolean alertSameType;
    private int timestamp;
    @Nullable private Class<?>[] toIgnoreAlert;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity attacker = f_26135_.m_21188_();
        // Unlike vanilla, the universal-anger game rule is not checked, so player attackers are
        // never skipped because of it.
        if (attacker == null || f_26135_.m_21213_() == timestamp) return false;
        for (Class<?> c : toIgnoreDamage) if (c.isAssignableFrom(attacker.getClass())) return false;
        return m_26150_(attacker, TargetingConditions.m_148352_().m_148355_().m_26893_());
    }

    /** setAlertOthers: nearby mobs of the same kind join in (except the given classes). */
    public HurtByTargetGoal m_26044_(Class<?>... toIgnoreAlert) {
        this.alertSameType = true;
        this.toIgnoreAlert = toIgnoreAlert;
        return this;
    }

    @Override
    public void m_8056_() {
        f_26135_.m_6710_(f_26135_.m_21188_());
        f_26137_ = f_26135_.m_5448_();
        timestamp = f_26135_.m_21213_();
        if (alertSameType) m_26047_();
        super.m_8056_();
    }

    protected void m_26047_() { // alertOthers
        LivingEntity attacker = f_26135_.m_21188_();
        if (attacker == null) return;
        double range = m_7623_();
        // Vanilla also skips spectators and alerts tamed mobs only if they share an owner; this
        // stub checks neither.
        for (Mob other : f_26135_.m_9236_().m_6443_(f_26135_.getClass(), f_26135_.m_20191_().m_82377_(range, 10.0, range), e -> true)) {
            if (other == f_26135_ || other.m_5448_() != null || other.m_7307_(attacker)) continue;
            boolean ignored = false;
            if (toIgnoreAlert != null) for (Class<?> c : toIgnoreAlert) if (c == other.getClass()) ignored = true;
            if (!ignored) other.m_6710_(attacker);
        }
    }
}
