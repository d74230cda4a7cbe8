// Stand-in for net.minecraft.world.level.pathfinder.BlockPathTypes (written from the mod's calls).
package net.minecraft.world.level.pathfinder;

public enum BlockPathTypes {
}
