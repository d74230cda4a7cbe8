// Stand-in for net.minecraft.world.level.material.Fluids (written from the mod's calls).
package net.minecraft.world.level.material;

public class Fluids {
}
