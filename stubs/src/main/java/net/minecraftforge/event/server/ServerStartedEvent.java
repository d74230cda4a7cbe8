// Stand-in for net.minecraftforge.event.server.ServerStartedEvent (written from the mod's calls).
package net.minecraftforge.event.server;

public class ServerStartedEvent extends net.minecraftforge.event.server.ServerLifecycleEvent {
}
