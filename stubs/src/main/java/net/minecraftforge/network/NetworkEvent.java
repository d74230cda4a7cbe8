// Stand-in for net.minecraftforge.network.NetworkEvent (written from the mod's calls).
package net.minecraftforge.network;

public class NetworkEvent {
}
