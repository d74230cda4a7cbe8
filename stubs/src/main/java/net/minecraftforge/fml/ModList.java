// Stand-in for net.minecraftforge.fml.ModList (written from the mod's calls).
package net.minecraftforge.fml;

public class ModList {
}
