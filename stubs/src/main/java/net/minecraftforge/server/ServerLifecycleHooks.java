// Stand-in for net.minecraftforge.server.ServerLifecycleHooks (written from the mod's calls).
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}
