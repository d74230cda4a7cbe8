// Stand-in for net.minecraft.client.Camera (written from the mod's calls).
package net.minecraft.client;

public class Camera {
}
