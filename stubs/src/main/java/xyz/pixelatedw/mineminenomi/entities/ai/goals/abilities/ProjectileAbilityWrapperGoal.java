// Stand-in for xyz.pixelatedw.mineminenomi.entities.ai.goals.abilities.ProjectileAbilityWrapperGoal (written from the
// add-on's calls): a mob uses a ranged ability on its target while it stands within the goal's distance band. The
// ability's own effect belongs to the base mod and is not rebuilt here; the goal keeps the ability it would fire.
package xyz.pixelatedw.mineminenomi.entities.ai.goals.abilities;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.api.abilities.IAbility;

public class ProjectileAbilityWrapperGoal<A extends IAbility> extends Goal {
    private final Mob mob;
    private final AbilityCore<A> core;
    private float minDistance = 0, maxDistance = 16;
    private A ability;

    public ProjectileAbilityWrapperGoal(Mob mob, AbilityCore<A> core) {
        this.mob = mob;
        this.core = core;
        m_7021_(EnumSet.of(Flag.LOOK));
    }

    public ProjectileAbilityWrapperGoal<A> setMinDistance(float d) { this.minDistance = d; return this; }
    public ProjectileAbilityWrapperGoal<A> setMaxDistance(float d) { this.maxDistance = d; return this; }

    @Override
    public boolean m_8036_() { // canUse
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) return false;
        double d = mob.m_20270_(target);
        return d >= minDistance && d <= maxDistance;
    }

    @Override
    public void m_8056_() { // start
        ability = core.createAbility();
    }

    @Override
    public void m_8037_() { // tick
        LivingEntity target = mob.m_5448_();
        if (target != null) mob.m_21563_().m_24960_(target, 30, 30);
    }
}
