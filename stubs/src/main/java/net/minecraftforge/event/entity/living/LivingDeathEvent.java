// Stand-in for net.minecraftforge.event.entity.living.LivingDeathEvent (written from the mod's calls).
package net.minecraftforge.event.entity.living;

public class LivingDeathEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
