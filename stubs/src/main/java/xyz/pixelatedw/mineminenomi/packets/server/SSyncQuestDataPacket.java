// Stand-in for xyz.pixelatedw.mineminenomi.packets.server.SSyncQuestDataPacket (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.packets.server;

import net.minecraft.world.entity.player.Player;

public class SSyncQuestDataPacket {
    /**
     * The player is ignored, unlike the mod's packet.
     */
    public SSyncQuestDataPacket(Player player) { }
}
