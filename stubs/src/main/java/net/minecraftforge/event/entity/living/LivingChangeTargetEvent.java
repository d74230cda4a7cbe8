// Stand-in for net.minecraftforge.event.entity.living.LivingChangeTargetEvent (written from the mod's calls): a mob is
// about to take {@code originalTarget} as its target; handlers may change it, canceling keeps the old one.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingChangeTargetEvent extends LivingEvent {
    /** Which targeting system is changing the target. */
    public enum LivingTargetType { MOB_TARGET, BEHAVIOR_TARGET }

    private final LivingTargetType targetType;
    private final LivingEntity originalTarget;
    private LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity originalTarget, LivingTargetType targetType) {
        super(entity);
        this.originalTarget = originalTarget;
        this.newTarget = originalTarget;
        this.targetType = targetType;
    }

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity originalTarget) {
        this(entity, originalTarget, LivingTargetType.MOB_TARGET);
    }

    public LivingEntity getNewTarget() { return newTarget; }
}
