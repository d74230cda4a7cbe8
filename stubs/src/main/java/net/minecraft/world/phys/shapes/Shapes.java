// Stand-in for net.minecraft.world.phys.shapes.Shapes (written from the mod's calls).
package net.minecraft.world.phys.shapes;

public class Shapes {
}
