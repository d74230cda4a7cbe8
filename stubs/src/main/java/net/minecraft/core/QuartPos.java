// Stand-in for net.minecraft.core.QuartPos (written from the mod's calls): biome-quart (4-block) coordinates.
package net.minecraft.core;

public class QuartPos {
    public static int m_175400_(int blockCoord) { return blockCoord >> 2; } // fromBlock
}
