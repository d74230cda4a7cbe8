// Stand-in for net.minecraft.world.level.block.state.properties.BooleanProperty (written from the mod's calls).
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends net.minecraft.world.level.block.state.properties.Property<java.lang.Boolean> {
}
