// Stand-in for net.minecraftforge.event.server.ServerAboutToStartEvent (written from the mod's calls): before the levels are made.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
