// Stand-in for net.minecraftforge.fml.loading.FMLEnvironment (written from the mod's calls).
package net.minecraftforge.fml.loading;

public class FMLEnvironment {
}
