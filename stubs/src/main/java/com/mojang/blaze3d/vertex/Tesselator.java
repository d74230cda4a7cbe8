// Stand-in for com.mojang.blaze3d.vertex.Tesselator (written from the mod's calls): holds one shared BufferBuilder.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder(256);

    public static Tesselator m_85913_() { // getInstance
        return INSTANCE;
    }

    public BufferBuilder m_85915_() { // getBuilder
        return builder;
    }
}
