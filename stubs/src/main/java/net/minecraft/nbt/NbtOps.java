// Stand-in for net.minecraft.nbt.NbtOps (written from the mod's calls).
package net.minecraft.nbt;

public class NbtOps {
}
