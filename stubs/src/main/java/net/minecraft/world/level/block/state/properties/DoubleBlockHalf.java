// Stand-in for net.minecraft.world.level.block.state.properties.DoubleBlockHalf (written from the mod's calls).
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER
}
