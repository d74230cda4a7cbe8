// Stand-in for net.minecraftforge.event.server.ServerStartedEvent (written from the mod's calls): the server is running.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
