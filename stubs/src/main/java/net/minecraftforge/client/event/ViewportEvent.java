// Stand-in for net.minecraftforge.client.event.ViewportEvent (written from the mod's calls).
package net.minecraftforge.client.event;

public class ViewportEvent extends net.minecraftforge.eventbus.api.Event {
}
