// Stand-in for net.minecraft.world.level.block.state.properties.BellAttachType (written from the mod's calls).
package net.minecraft.world.level.block.state.properties;

public enum BellAttachType {
    FLOOR, CEILING, SINGLE_WALL, DOUBLE_WALL
}
