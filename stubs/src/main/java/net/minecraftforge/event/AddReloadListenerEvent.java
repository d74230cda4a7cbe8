// Stand-in for net.minecraftforge.event.AddReloadListenerEvent (written from the mod's calls).
package net.minecraftforge.event;

public class AddReloadListenerEvent extends net.minecraftforge.eventbus.api.Event {
}
