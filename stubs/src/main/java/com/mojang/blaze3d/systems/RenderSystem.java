// Stand-in for com.mojang.blaze3d.systems.RenderSystem (written from the mod's calls): GL state calls do nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;

public class RenderSystem {
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest,
            GlStateManager.SourceFactor sourceAlpha, GlStateManager.DestFactor destAlpha) {
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }

    public static void depthMask(boolean write) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    /**
     * Always DISTANCE_TO_ORIGIN in this stub; the game returns the sorting last passed to
     * setProjectionMatrix.
     */
    public static VertexSorting getVertexSorting() {
        return VertexSorting.DISTANCE_TO_ORIGIN;
    }

    public static void runAsFancy(Runnable action) {
        action.run();
    }
}
