// Stand-in for net.minecraft.world.level.block.Rotation (written from the mod's calls).
package net.minecraft.world.level.block;

public enum Rotation {
}
