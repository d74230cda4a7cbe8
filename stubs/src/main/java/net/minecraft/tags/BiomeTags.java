// Stand-in for net.minecraft.tags.BiomeTags (written from the mod's calls).
package net.minecraft.tags;

public class BiomeTags {
}
