// Stand-in for net.minecraft.core.GlobalPos (written from the mod's calls).
package net.minecraft.core;

public class GlobalPos {
}
