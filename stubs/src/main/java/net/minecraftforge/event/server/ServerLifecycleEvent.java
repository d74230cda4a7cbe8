// Stand-in for net.minecraftforge.event.server.ServerLifecycleEvent (written from the mod's calls).
package net.minecraftforge.event.server;

public class ServerLifecycleEvent extends net.minecraftforge.eventbus.api.Event {
}
