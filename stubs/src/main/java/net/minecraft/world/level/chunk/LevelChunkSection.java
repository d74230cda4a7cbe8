// Stand-in for net.minecraft.world.level.chunk.LevelChunkSection (written from the mod's calls).
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
