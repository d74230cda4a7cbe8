// Stand-in for net.minecraft.core.SectionPos (written from the mod's calls): 16-block section coordinates.
package net.minecraft.core;

public class SectionPos {
    public static int blockToSectionCoord(int blockCoord) { return blockCoord >> 4; }
}
