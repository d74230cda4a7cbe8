// Stand-in for net.minecraftforge.event.entity.player.PlayerEvent (written from the mod's calls).
package net.minecraftforge.event.entity.player;

public class PlayerEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
