// Stand-in for net.minecraft.nbt.NbtIo (written from the mod's calls).
package net.minecraft.nbt;

public class NbtIo {
}
