// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (written from the mod's calls).
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
