// Stand-in for net.minecraftforge.event.entity.living.LivingHurtEvent (written from the mod's calls).
package net.minecraftforge.event.entity.living;

public class LivingHurtEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
