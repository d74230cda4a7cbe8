// Stand-in for com.mojang.blaze3d.vertex.VertexSorting (written from the mod's calls): how translucent quads are ordered.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() {
    };
}
