// Stand-in for xyz.pixelatedw.mineminenomi.packets.server.SSyncEntityStatsPacket (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.packets.server;

public class SSyncEntityStatsPacket {
}
