// Stand-in for com.mojang.blaze3d.vertex.DefaultVertexFormat (written from the mod's calls).
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat f_85815_ = new VertexFormat("position_color"); // POSITION_COLOR
}
