// Stand-in for xyz.pixelatedw.mineminenomi.api.events.ability.HakiKnockoutEvent (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.api.events.ability;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

public class HakiKnockoutEvent extends Event {
    private final LivingEntity entity;
    private final int knockdownTimer;

    protected HakiKnockoutEvent(LivingEntity entity, int knockdownTimer) {
        this.entity = entity;
        this.knockdownTimer = knockdownTimer;
    }

    public LivingEntity getEntity() { return entity; }
    public int getKnockdownTimer() { return knockdownTimer; }

    /** Before a conqueror's haki knocks the entity out; canceling spares it. */
    public static class Pre extends HakiKnockoutEvent {
        public Pre(LivingEntity entity, int knockdownTimer) { super(entity, knockdownTimer); }
        @Override public boolean isCancelable() { return true; }
    }

    public static class Post extends HakiKnockoutEvent {
        public Post(LivingEntity entity, int knockdownTimer) { super(entity, knockdownTimer); }
    }
}
