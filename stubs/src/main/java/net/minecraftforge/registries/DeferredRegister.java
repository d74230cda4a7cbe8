// Stand-in for net.minecraftforge.registries.DeferredRegister (written from the mod's calls).
package net.minecraftforge.registries;

public class DeferredRegister<T> {
}
