// Stand-in for net.minecraftforge.event.entity.player.PlayerInteractEvent (written from the mod's calls).
package net.minecraftforge.event.entity.player;

public class PlayerInteractEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
}
