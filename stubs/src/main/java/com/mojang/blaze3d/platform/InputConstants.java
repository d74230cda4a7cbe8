// Stand-in for com.mojang.blaze3d.platform.InputConstants (written from the mod's calls).
package com.mojang.blaze3d.platform;

public class InputConstants {
}
