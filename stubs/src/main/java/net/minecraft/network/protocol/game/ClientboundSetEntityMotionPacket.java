// Stand-in for net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket (written from the mod's calls).
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityMotionPacket {
}
