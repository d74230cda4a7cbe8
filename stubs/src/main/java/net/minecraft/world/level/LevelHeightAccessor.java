// Stand-in for net.minecraft.world.level.LevelHeightAccessor (written from the mod's calls): the vertical extent
// of a level or chunk, and its 16-high sections.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int m_141928_(); // getHeight: number of block rows
    int m_141937_(); // getMinBuildHeight

    default int m_151558_() { return m_141937_() + m_141928_(); } // getMaxBuildHeight (exclusive)
    default int getMinBuildHeight() { return m_141937_(); }
    default int m_151559_() { return m_151561_() - m_151560_(); } // getSectionsCount
    default int m_151560_() { return m_141937_() >> 4; } // getMinSection
    default int m_151561_() { return ((m_151558_() - 1) >> 4) + 1; } // getMaxSection (exclusive)
    default int m_151564_(int y) { return (y >> 4) - m_151560_(); } // getSectionIndex
    default int m_151566_(int sectionIndex) { return sectionIndex + m_151560_(); } // getSectionYFromSectionIndex
    default boolean m_151562_(int y) { return y < m_141937_() || y >= m_151558_(); } // isOutsideBuildHeight
    default boolean m_151570_(BlockPos pos) { return m_151562_(pos.m_123342_()); } // isOutsideBuildHeight
}
