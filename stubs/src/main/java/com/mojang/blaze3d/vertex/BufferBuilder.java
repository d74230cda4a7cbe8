// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder (written from the mod's calls): counts the vertices it is given;
// nothing is drawn.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
    private VertexFormat format = DefaultVertexFormat.f_85815_;
    private boolean building;
    private int vertices;

    public BufferBuilder(int capacity) {
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) { // begin
        this.mode = mode;
        this.format = format;
        this.building = true;
        this.vertices = 0;
    }

    public boolean m_85732_() { // building
        return building;
    }

    public RenderedBuffer m_231175_() { // end
        RenderedBuffer done = new RenderedBuffer(mode, format, vertices);
        building = false;
        vertices = 0;
        return done;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public void m_5752_() {
        vertices++;
    }

    /** What a finished batch held. */
    public record RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
    }
}
