// Stand-in for com.mojang.blaze3d.vertex.Tesselator (written from the mod's calls).
package com.mojang.blaze3d.vertex;

public class Tesselator {
}
