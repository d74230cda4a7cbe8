// Stand-in for net.minecraft.nbt.ListTag (written from the mod's calls).
package net.minecraft.nbt;

public class ListTag extends java.util.ArrayList<net.minecraft.nbt.Tag> implements net.minecraft.nbt.Tag {
}
