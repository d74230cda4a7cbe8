// Stand-in for net.minecraftforge.event.entity.living.LivingChangeTargetEvent (written from the mod's calls).
package net.minecraftforge.event.entity.living;

public class LivingChangeTargetEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
