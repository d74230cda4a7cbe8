// Stand-in for net.minecraft.client.renderer.RenderType (written from the mod's calls).
package net.minecraft.client.renderer;

public class RenderType {
}
