// Stand-in for net.minecraft.world.level.ChunkPos (written from the mod's calls).
package net.minecraft.world.level;

public class ChunkPos {
}
