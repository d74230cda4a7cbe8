// Stand-in for net.minecraftforge.event.server.ServerStoppingEvent (written from the mod's calls).
package net.minecraftforge.event.server;

public class ServerStoppingEvent extends net.minecraftforge.event.server.ServerLifecycleEvent {
}
