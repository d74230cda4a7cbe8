// Stand-in for net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal (written from the mod's calls):
// targets the nearest entity of a class within follow range (seen, if required, and passing the extra test).
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> f_26048_; // targetType
    protected final int f_26049_; // randomInterval
    @Nullable protected LivingEntity f_26050_; // target
    protected TargetingConditions f_26051_; // targetConditions

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) { this(mob, type, 10, mustSee, false, null); }

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, int randomInterval, boolean mustSee, boolean mustReach, @Nullable Predicate<LivingEntity> selector) {
        // This stub ignores mustReach. Vanilla passes it to TargetGoal, which then only accepts
        // targets the mob can path to.
        super(mob, mustSee);
        this.f_26048_ = type;
        // Vanilla halves this value, rounding up, through reducedTickDelay. Here it is kept as
        // given, so the default 10 means a one-in-ten roll.
        this.f_26049_ = randomInterval;
        m_7021_(EnumSet.of(Flag.TARGET));
        this.f_26051_ = TargetingConditions.m_148352_().m_26883_(m_7623_()).m_26888_(selector);
        if (!mustSee) f_26051_.m_148355_();
    }

    @Override
    public boolean m_8036_() {
        if (f_26049_ > 0 && f_26135_.m_217043_().m_188503_(f_26049_) != 0) return false;
        m_26073_();
        return f_26050_ != null;
    }

    /** findTarget: the nearest matching entity within follow range. */
    protected void m_26073_() {
        double range = m_7623_();
        f_26051_.m_26883_(range);
        f_26050_ = null;
        double best = Double.MAX_VALUE;
        for (T e : f_26135_.m_9236_().m_6443_(f_26048_, f_26135_.m_20191_().m_82377_(range, 4.0, range), e -> true)) {
            if (!f_26051_.m_26885_(f_26135_, e)) continue;
            double d = f_26135_.m_20280_(e);
            if (d < best) { best = d; f_26050_ = e; }
        }
    }

    @Override
    public void m_8056_() {
        f_26135_.m_6710_(f_26050_);
        super.m_8056_();
    }
}
