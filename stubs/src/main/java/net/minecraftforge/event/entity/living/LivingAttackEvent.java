// Stand-in for net.minecraftforge.event.entity.living.LivingAttackEvent (written from the mod's calls).
package net.minecraftforge.event.entity.living;

public class LivingAttackEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
