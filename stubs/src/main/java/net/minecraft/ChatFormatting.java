// Stand-in for net.minecraft.ChatFormatting (written from the mod's calls).
package net.minecraft;

public enum ChatFormatting {
}
