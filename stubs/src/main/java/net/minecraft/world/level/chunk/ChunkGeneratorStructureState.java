// Stand-in for net.minecraft.world.level.chunk.ChunkGeneratorStructureState (written from the mod's calls).
package net.minecraft.world.level.chunk;

public class ChunkGeneratorStructureState {
}
