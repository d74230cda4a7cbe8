// Stand-in for net.minecraftforge.network.NetworkDirection (written from the mod's calls).
package net.minecraftforge.network;

public enum NetworkDirection {
}
