// Stand-in for net.minecraftforge.network.NetworkEvent (written from the mod's calls): holds the Context a packet
// handler gets.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    /** The delivery of one packet: its direction and, for packets to the server, the player who sent it. */
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** The sending player for client-to-server packets; null for packets to the client. */
        public ServerPlayer getSender() { return sender; }

        public void setPacketHandled(boolean packetHandled) { this.packetHandled = packetHandled; }
    }
}
