// Stand-in for net.minecraft.world.entity.ai.goal.target.TargetGoal: the base of target goals: keeps the mob's target
// while it stays alive, visible (when required) and within follow range.
package net.minecraft.world.entity.ai.goal.target;

import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;

public abstract class TargetGoal extends Goal {
    protected final Mob f_26135_; // mob
    protected final boolean f_26136_; // mustSee
    @Nullable protected LivingEntity f_26137_; // targetMob
    private int unseenTicks;

    public TargetGoal(Mob mob, boolean mustSee) {
        this.f_26135_ = mob;
        this.f_26136_ = mustSee;
    }

    protected double m_7623_() { return f_26135_.m_21133_(Attributes.f_22277_); } // getFollowDistance

    @Override
    public boolean m_8045_() {
        LivingEntity target = f_26135_.m_5448_();
        if (target == null) target = f_26137_;
        if (target == null || !target.m_6084_() || f_26135_.m_7307_(target)) return false;
        double range = m_7623_();
        if (f_26135_.m_20280_(target) > range * range) return false;
        if (f_26136_) {
            if (f_26135_.m_21574_().m_148306_(target)) unseenTicks = 0;
            else if (++unseenTicks > 60) return false;
        }
        if (target instanceof Player p && (p.m_5833_() || p.m_7500_())) return false;
        f_26135_.m_6710_(target);
        return true;
    }

    @Override public void m_8056_() { unseenTicks = 0; }

    @Override
    public void m_8041_() {
        f_26135_.m_6710_(null);
        f_26137_ = null;
    }

    /** canAttack: the target passes the conditions (alive, in range, seen when required). */
    protected boolean m_26150_(@Nullable LivingEntity target, TargetingConditions conditions) {
        return target != null && conditions.m_26885_(f_26135_, target) && f_26135_.m_21444_(target.m_20183_());
    }
}
