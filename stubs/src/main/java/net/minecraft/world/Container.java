// Stand-in for net.minecraft.world.Container (written from the mod's calls).
package net.minecraft.world;

public interface Container {
}
