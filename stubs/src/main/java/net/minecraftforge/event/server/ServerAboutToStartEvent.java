// Stand-in for net.minecraftforge.event.server.ServerAboutToStartEvent (written from the mod's calls).
package net.minecraftforge.event.server;

public class ServerAboutToStartEvent extends net.minecraftforge.event.server.ServerLifecycleEvent {
}
