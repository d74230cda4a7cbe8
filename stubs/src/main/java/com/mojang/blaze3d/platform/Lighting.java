// Stand-in for com.mojang.blaze3d.platform.Lighting (written from the mod's calls).
package com.mojang.blaze3d.platform;

public class Lighting {
}
