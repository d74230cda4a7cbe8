// Stand-in for net.minecraft.client.renderer.texture.OverlayTexture (written from the mod's calls).
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int f_118083_ = 10 << 16; // NO_OVERLAY (packed u=0, v=10)
}
