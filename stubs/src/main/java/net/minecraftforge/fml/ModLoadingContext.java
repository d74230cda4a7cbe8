// Stand-in for net.minecraftforge.fml.ModLoadingContext (written from the mod's calls).
package net.minecraftforge.fml;

public class ModLoadingContext {
}
