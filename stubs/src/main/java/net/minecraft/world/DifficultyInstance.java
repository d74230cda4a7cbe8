// Stand-in for net.minecraft.world.DifficultyInstance (written from the mod's calls).
package net.minecraft.world;

public class DifficultyInstance {
}
