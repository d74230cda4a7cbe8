// Stand-in for net.minecraftforge.event.entity.living.MobEffectEvent (written from the mod's calls).
package net.minecraftforge.event.entity.living;

public class MobEffectEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
