// Stand-in for net.minecraft.client.renderer.MultiBufferSource (written from the mod's calls).
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
