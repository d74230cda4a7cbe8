// Stand-in for net.minecraft.world.level.block.state.properties.DirectionProperty (written from the mod's calls).
package net.minecraft.world.level.block.state.properties;

public class DirectionProperty extends net.minecraft.world.level.block.state.properties.Property<net.minecraft.core.Direction> {
}
