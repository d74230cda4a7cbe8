// Stand-in for net.minecraft.world.entity.SpawnPlacements (written from the mod's calls).
package net.minecraft.world.entity;

public class SpawnPlacements {
}
