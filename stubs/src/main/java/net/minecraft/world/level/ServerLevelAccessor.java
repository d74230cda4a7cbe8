// Stand-in for net.minecraft.world.level.ServerLevelAccessor (written from the mod's calls).
package net.minecraft.world.level;

public interface ServerLevelAccessor extends net.minecraft.world.level.LevelAccessor {
}
