// Stand-in for com.mojang.blaze3d.platform.GlStateManager (written from the mod's calls): the blend factor names only.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public enum SourceFactor {
        ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, DST_COLOR, ONE_MINUS_DST_COLOR
    }

    public enum DestFactor {
        ZERO, ONE, SRC_COLOR, ONE_MINUS_SRC_COLOR, ONE_MINUS_SRC_ALPHA
    }
}
