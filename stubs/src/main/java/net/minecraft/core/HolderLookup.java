// Stand-in for net.minecraft.core.HolderLookup (written from the mod's calls).
package net.minecraft.core;

public interface HolderLookup {
}
