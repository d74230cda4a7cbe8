// Stand-in for net.minecraft.world.level.block.state.properties.Half (written from the mod's calls).
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP, BOTTOM
}
