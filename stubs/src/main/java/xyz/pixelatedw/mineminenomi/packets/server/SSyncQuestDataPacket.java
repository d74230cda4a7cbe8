// Stand-in for xyz.pixelatedw.mineminenomi.packets.server.SSyncQuestDataPacket (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.packets.server;

public class SSyncQuestDataPacket {
}
