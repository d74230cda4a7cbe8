// Stand-in for net.minecraftforge.event.server.ServerStartingEvent (written from the mod's calls): levels made, before the first tick (commands may be added).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
