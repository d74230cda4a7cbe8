// Stand-in for net.minecraftforge.event.level.BlockEvent (written from the mod's calls).
package net.minecraftforge.event.level;

public class BlockEvent extends net.minecraftforge.eventbus.api.Event {
}
