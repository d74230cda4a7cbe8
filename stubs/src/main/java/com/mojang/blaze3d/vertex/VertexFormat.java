// Stand-in for com.mojang.blaze3d.vertex.VertexFormat (written from the mod's calls): a named vertex layout.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** How vertices are grouped into primitives. */
    public enum Mode {
        LINES, TRIANGLES, TRIANGLE_STRIP, QUADS
    }
}
