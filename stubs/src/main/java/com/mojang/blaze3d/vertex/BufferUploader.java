// Stand-in for com.mojang.blaze3d.vertex.BufferUploader (written from the mod's calls): uploads nothing.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /**
     * Draws nothing here; the game uploads the buffer and draws it.
     */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) { // drawWithShader
    }
}
