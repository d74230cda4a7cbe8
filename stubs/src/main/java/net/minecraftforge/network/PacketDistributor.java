// Stand-in for net.minecraftforge.network.PacketDistributor (written from the mod's calls).
package net.minecraftforge.network;

public class PacketDistributor {
}
