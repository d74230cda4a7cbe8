// Stand-in for net.minecraft.world.level.block.state.properties.IntegerProperty (written from the mod's calls).
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty extends net.minecraft.world.level.block.state.properties.Property<java.lang.Integer> {
}
