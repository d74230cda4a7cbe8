// Stand-in for net.minecraft.core.RegistryAccess (written from the mod's calls).
package net.minecraft.core;

public interface RegistryAccess {
}
