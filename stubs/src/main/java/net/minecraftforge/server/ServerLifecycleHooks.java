// Stand-in for net.minecraftforge.server.ServerLifecycleHooks (written from the mod's calls): the running server.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Called by the host when its server starts (and with null once it has stopped). */
    public static void setServer(MinecraftServer server) { currentServer = server; }
}
