// Stand-in for net.minecraft.world.entity.SpawnGroupData (written from the mod's calls): data shared by a spawned group.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
