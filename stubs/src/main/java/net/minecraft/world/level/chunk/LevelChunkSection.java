// Stand-in for net.minecraft.world.level.chunk.LevelChunkSection (written from the mod's calls): one 16x16x16
// cube of a chunk's block states (null = air until first written).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private BlockState[] states;
    private int nonAir;
    ChunkAccess owner; // told of each change, for its heightmaps
    int bottomY;

    private static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | (x & 15); }

    /** getBlockState: local coordinates 0..15. */
    public BlockState m_62982_(int x, int y, int z) {
        BlockState s = states == null ? null : states[index(x, y, z)];
        return s == null ? LevelAccessor.air() : s;
    }

    /** setBlockState: local coordinates 0..15; returns the previous state. */
    public BlockState m_62991_(int x, int y, int z, BlockState state, boolean lock) {
        if (states == null) {
            if (state.m_60795_()) return LevelAccessor.air();
            states = new BlockState[4096];
        }
        int i = index(x, y, z);
        BlockState old = states[i] == null ? LevelAccessor.air() : states[i];
        if (!old.m_60795_()) nonAir--;
        if (!state.m_60795_()) nonAir++;
        states[i] = state;
        if (owner != null && old != state) owner.blockChanged(x & 15, bottomY + (y & 15), z & 15, state);
        return old;
    }

    public void m_62981_() { } // acquire: no other thread writes here
    public void m_63006_() { } // release

    public boolean m_188008_() { return nonAir == 0; } // hasOnlyAir
}
