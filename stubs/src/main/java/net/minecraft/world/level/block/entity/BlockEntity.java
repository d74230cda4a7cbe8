// Stand-in for net.minecraft.world.level.block.entity.BlockEntity (written from the mod's calls): the extra data a
// block keeps at one position (its level, position, state), saved to and loaded from NBT.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable protected Level level;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected boolean remove;
    private boolean changed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos;
        this.blockState = state;
    }

    @Nullable public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }

    /** load: reads the saved data back (subclasses read their own keys). */
    public void load(CompoundTag tag) {}
    public void m_142466_(CompoundTag tag) { load(tag); } // load

    /** saveAdditional: writes this entity's own data. */
    protected void saveAdditional(CompoundTag tag) {}

    /** saveWithoutMetadata: the saved data without id and position. */
    public CompoundTag saveWithoutMetadata() {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag);
        return tag;
    }
    public CompoundTag m_187482_() { return saveWithoutMetadata(); } // saveWithoutMetadata

    /** setChanged: marks the data as changed so its chunk is saved again. */
    public void setChanged() {
        this.changed = true;
        if (level != null) level.blockEntityChanged(worldPosition);
    }
    public void m_6596_() { setChanged(); } // setChanged

    @Override public String toString() { return getClass().getSimpleName() + "@" + worldPosition; }
}
