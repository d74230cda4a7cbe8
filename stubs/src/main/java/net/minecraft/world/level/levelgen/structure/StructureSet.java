// Stand-in for net.minecraft.world.level.levelgen.structure.StructureSet (written from the mod's calls): a group
// of structures placed together (none are placed here).
package net.minecraft.world.level.levelgen.structure;

public class StructureSet {
}
