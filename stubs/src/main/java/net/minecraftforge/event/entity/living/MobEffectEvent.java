// Stand-in for net.minecraftforge.event.entity.living.MobEffectEvent (written from the mod's calls): events about a
// living entity's effects.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.HasResult;

public class MobEffectEvent extends LivingEvent {
    protected final MobEffectInstance effectInstance;

    public MobEffectEvent(LivingEntity living, MobEffectInstance effectInstance) {
        super(living);
        this.effectInstance = effectInstance;
    }

    public MobEffectInstance getEffectInstance() { return effectInstance; }

    /** Asked before an effect is applied: Result.DENY refuses it, ALLOW forces it, DEFAULT lets the entity decide. */
    @HasResult
    public static class Applicable extends MobEffectEvent {
        public Applicable(LivingEntity living, MobEffectInstance effectInstance) { super(living, effectInstance); }
    }

    /** An effect was added (or replaced {@code oldEffectInstance}). */
    public static class Added extends MobEffectEvent {
        /**
         * Neither is readable here, while Forge's Added exposes both the old instance and the
         * source.
         */
        private final MobEffectInstance oldEffectInstance;
        private final Entity source;

        public Added(LivingEntity living, MobEffectInstance oldEffectInstance, MobEffectInstance newEffectInstance, Entity source) {
            super(living, newEffectInstance);
            this.oldEffectInstance = oldEffectInstance;
            this.source = source;
        }
    }
}
