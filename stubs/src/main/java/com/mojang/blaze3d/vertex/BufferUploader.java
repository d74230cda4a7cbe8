// Stand-in for com.mojang.blaze3d.vertex.BufferUploader (written from the mod's calls).
package com.mojang.blaze3d.vertex;

public class BufferUploader {
}
