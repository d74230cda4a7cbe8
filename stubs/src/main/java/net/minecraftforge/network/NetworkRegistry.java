// Stand-in for net.minecraftforge.network.NetworkRegistry (written from the mod's calls).
package net.minecraftforge.network;

public class NetworkRegistry {
}
