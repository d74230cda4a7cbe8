// Stand-in for net.minecraft.core.SectionPos (written from the mod's calls).
package net.minecraft.core;

public class SectionPos {
}
