// Stand-in for net.minecraft.server.level.ServerBossEvent (written from the mod's calls).
package net.minecraft.server.level;

public class ServerBossEvent {
}
