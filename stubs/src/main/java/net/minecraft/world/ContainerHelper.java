// Stand-in for net.minecraft.world.ContainerHelper (written from the mod's calls).
package net.minecraft.world;

public class ContainerHelper {
}
