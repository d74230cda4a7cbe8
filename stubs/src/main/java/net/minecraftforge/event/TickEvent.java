// Stand-in for net.minecraftforge.event.TickEvent (written from the mod's calls).
package net.minecraftforge.event;

public class TickEvent extends net.minecraftforge.eventbus.api.Event {
}
