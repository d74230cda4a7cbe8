// Stand-in for net.minecraft.world.level.block.state.properties.RotationSegment (written from the mod's calls).
package net.minecraft.world.level.block.state.properties;

public class RotationSegment {
}
