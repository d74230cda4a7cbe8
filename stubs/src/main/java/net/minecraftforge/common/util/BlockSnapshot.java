// Stand-in for net.minecraftforge.common.util.BlockSnapshot (written from the mod's calls): a block position with the
// state it held before a change.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    /**
     * Stored but never returned here, while Forge's BlockSnapshot gives it through
     * getReplacedBlock().
     */
    private final BlockState replaced;

    public BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState replaced) {
        this.dim = dim;
        this.level = level;
        this.pos = pos;
        this.replaced = replaced;
    }

    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    /** The block at the position now. */
    public BlockState getCurrentBlock() { return level.m_8055_(pos); } // getBlockState
}
