// Stand-in for net.minecraft.world.level.material.Fluids (written from the mod's calls).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;

public class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", () -> Blocks.AIR);
    public static final Fluid WATER = new Fluid("water", () -> Blocks.WATER);
    public static final Fluid LAVA = new Fluid("lava", () -> Blocks.LAVA);

    public static final Fluid f_76193_ = WATER; // WATER
}
