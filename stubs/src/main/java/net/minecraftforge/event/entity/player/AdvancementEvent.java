// Stand-in for net.minecraftforge.event.entity.player.AdvancementEvent (written from the mod's calls).
package net.minecraftforge.event.entity.player;

public class AdvancementEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
}
