// Stand-in for net.minecraftforge.client.event.ScreenEvent (written from the mod's calls).
package net.minecraftforge.client.event;

public class ScreenEvent extends net.minecraftforge.eventbus.api.Event {
}
