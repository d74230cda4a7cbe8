// Stand-in for com.mojang.blaze3d.vertex.BufferBuilder (written from the mod's calls).
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
}
