// Stand-in for net.minecraftforge.event.entity.living.LivingEvent (written from the mod's calls).
package net.minecraftforge.event.entity.living;

public class LivingEvent extends net.minecraftforge.event.entity.EntityEvent {
}
