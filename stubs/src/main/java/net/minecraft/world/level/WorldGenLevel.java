// Stand-in for net.minecraft.world.level.WorldGenLevel (written from the mod's calls): what world generation
// writes through (a server level, or a region of it around the chunk being made).
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long m_7328_(); // getSeed
}
