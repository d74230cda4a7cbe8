// Stand-in for net.minecraft.world.level.block.state.properties.BedPart (written from the mod's calls).
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD, FOOT
}
