// Stand-in for net.minecraft.world.level.levelgen.structure.Structure (written from the mod's calls): a kind of
// generated structure (none is generated here; the type exists for keys and look-ups).
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
