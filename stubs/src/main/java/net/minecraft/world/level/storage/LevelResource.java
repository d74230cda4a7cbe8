// Stand-in for net.minecraft.world.level.storage.LevelResource (written from the mod's calls).
package net.minecraft.world.level.storage;

public class LevelResource {
}
