// Stand-in for net.minecraft.nbt.LongTag (written from the mod's calls).
package net.minecraft.nbt;

public class LongTag implements net.minecraft.nbt.Tag {
}
