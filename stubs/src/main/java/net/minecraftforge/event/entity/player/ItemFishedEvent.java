// Stand-in for net.minecraftforge.event.entity.player.ItemFishedEvent (written from the mod's calls).
package net.minecraftforge.event.entity.player;

public class ItemFishedEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
}
