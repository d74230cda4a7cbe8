// Stand-in for net.minecraft.world.Containers (written from the mod's calls).
package net.minecraft.world;

public class Containers {
}
