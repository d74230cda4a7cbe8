// Stand-in for xyz.pixelatedw.mineminenomi.packets.server.SSyncAbilityDataPacket (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.packets.server;

import net.minecraft.world.entity.player.Player;
import xyz.pixelatedw.mineminenomi.data.entity.ability.IAbilityData;

public class SSyncAbilityDataPacket {
    /**
     * Both arguments are ignored, unlike the mod's packet.
     */
    public SSyncAbilityDataPacket(Player player, IAbilityData data) { }
}
