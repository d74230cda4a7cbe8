// Stand-in for net.minecraft.client.CameraType (written from the mod's calls).
package net.minecraft.client;

public enum CameraType {
}
