// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (written from the mod's calls): a player's
// connection; what is sent is kept in order (packets are plain objects here).
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer f_9743_; // player
    /** Ticks the player has spent floating (the mod resets it by reflection). */
    private int f_9737_; // aboveGroundTickCount
    public final List<Object> sent = new ArrayList<>();
    private boolean disconnected;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.f_9743_ = player;
        player.f_8906_ = this;
    }

    public void m_9829_(Object packet) { if (!disconnected) sent.add(packet); } // send
    public void send(Object packet) { m_9829_(packet); }

    public void disconnect() { disconnected = true; }
    public boolean isDisconnected() { return disconnected; }
}
