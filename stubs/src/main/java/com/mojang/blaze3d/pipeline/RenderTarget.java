// Stand-in for com.mojang.blaze3d.pipeline.RenderTarget (written from the mod's calls): a framebuffer's size; holds no pixels.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
