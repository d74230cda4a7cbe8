// Stand-in for net.minecraft.core.particles.BlockParticleOption (written from the mod's calls): a particle
// showing a block state (block crack, falling dust).
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    public BlockState m_123642_() { return state; } // getState
}
