// Stand-in for net.minecraftforge.registries.RegistryObject (written from the mod's calls).
package net.minecraftforge.registries;

public class RegistryObject<T> {
}
