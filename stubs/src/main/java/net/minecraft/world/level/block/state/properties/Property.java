// Stand-in for net.minecraft.world.level.block.state.properties.Property (written from the mod's calls).
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends java.lang.Comparable<T>> {
}
