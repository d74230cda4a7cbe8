// Stand-in for net.minecraft.advancements.Advancement (written from the mod's calls).
package net.minecraft.advancements;

public class Advancement {
}
