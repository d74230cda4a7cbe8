// Stand-in for net.minecraft.core.QuartPos (written from the mod's calls).
package net.minecraft.core;

public class QuartPos {
}
