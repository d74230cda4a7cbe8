// Stand-in for net.minecraft.world.level.material.FogType (written from the mod's calls).
package net.minecraft.world.level.material;

public enum FogType {
    LAVA, WATER, POWDER_SNOW, NONE
}
