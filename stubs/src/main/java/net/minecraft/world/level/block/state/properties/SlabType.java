// Stand-in for net.minecraft.world.level.block.state.properties.SlabType (written from the mod's calls).
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
    TOP, BOTTOM, DOUBLE
}
