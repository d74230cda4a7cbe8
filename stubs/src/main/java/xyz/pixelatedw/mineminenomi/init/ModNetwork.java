// Stand-in for xyz.pixelatedw.mineminenomi.init.ModNetwork (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.init;

import net.minecraft.server.level.ServerPlayer;

public class ModNetwork {
    /** The base mod's sync packets refresh its client's copy of a player's data; the integrated client here reads
     *  the server's own data, so there is nothing to copy. */
    public static void sendTo(Object packet, ServerPlayer player) {
    }
}
