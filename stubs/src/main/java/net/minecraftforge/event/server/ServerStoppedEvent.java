// Stand-in for net.minecraftforge.event.server.ServerStoppedEvent (written from the mod's calls).
package net.minecraftforge.event.server;

public class ServerStoppedEvent extends net.minecraftforge.event.server.ServerLifecycleEvent {
}
