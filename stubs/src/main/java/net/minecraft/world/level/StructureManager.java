// Stand-in for net.minecraft.world.level.StructureManager (written from the mod's calls).
package net.minecraft.world.level;

public class StructureManager {
}
