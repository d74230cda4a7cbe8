// Stand-in for net.minecraft.world.entity.SpawnGroupData (written from the mod's calls).
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
