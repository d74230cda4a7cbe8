// Stand-in for com.mojang.blaze3d.vertex.VertexConsumer (written from the mod's calls): vertex chain; nothing is drawn.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer m_5483_(double x, double y, double z); // vertex

    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) { // vertex (transformed)
        org.joml.Vector4f v = matrix.transform(new org.joml.Vector4f(x, y, z, 1));
        return m_5483_(v.x(), v.y(), v.z());
    }

    VertexConsumer m_6122_(int r, int g, int b, int a); // color

    default VertexConsumer m_85950_(float r, float g, float b, float a) { // color
        return m_6122_((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255));
    }

    void m_5752_(); // endVertex
}
