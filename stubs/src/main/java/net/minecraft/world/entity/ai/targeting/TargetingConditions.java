// Stand-in for net.minecraft.world.entity.ai.targeting.TargetingConditions (written from the mod's calls): a test for
// whether an entity may target (or notice) another: range, line of sight, extra predicate.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Tests whether one entity may target another; unlike Minecraft, invisibility here cuts the range
 * to a flat 70% with no 2-block minimum, and peaceful difficulty is never checked.
 */
public class TargetingConditions {
    private final boolean combat;
    private double range = -1.0;
    private boolean checkLineOfSight = true;
    private boolean testInvisible = true;
    @Nullable private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean combat) {
        this.combat = combat;
    }

    public static TargetingConditions m_148352_() { return new TargetingConditions(true); } // forCombat
    public static TargetingConditions m_148353_() { return new TargetingConditions(false); } // forNonCombat
    public TargetingConditions m_26883_(double range) { this.range = range; return this; } // range
    public TargetingConditions m_148355_() { checkLineOfSight = false; return this; } // ignoreLineOfSight
    public TargetingConditions m_26893_() { testInvisible = false; return this; } // ignoreInvisibilityTesting
    public TargetingConditions m_26888_(@Nullable Predicate<LivingEntity> selector) { this.selector = selector; return this; } // selector

    public boolean m_26885_(@Nullable LivingEntity looker, LivingEntity target) { // test
        if (looker == target || !target.m_6084_() || target.m_5833_()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (combat && (!target.m_6097_() || target instanceof Player p && p.m_7500_())) return false;
        if (looker == null) return true;
        if (combat && looker.m_7307_(target)) return false;
        if (range > 0) {
            double r = testInvisible && target.m_20145_() ? range * 0.7 : range;
            if (looker.m_20280_(target) > r * r) return false;
        }
        return !checkLineOfSight || !(looker instanceof Mob mob) || mob.m_21574_().m_148306_(target);
    }
}
