// Stand-in for net.minecraft.core.HolderSet (written from the mod's calls).
package net.minecraft.core;

public interface HolderSet<T> {
}
