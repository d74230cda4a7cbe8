// Stand-in for net.minecraftforge.registries.ForgeRegistries (written from the mod's calls).
package net.minecraftforge.registries;

public class ForgeRegistries {
}
