// Stand-in for net.minecraft.world.level.levelgen.structure.Structure (written from the mod's calls).
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
