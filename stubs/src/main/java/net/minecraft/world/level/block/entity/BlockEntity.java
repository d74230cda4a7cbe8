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

    public BlockEntityType<?> getType() { return type; }
    @Nullable public Level getLevel() { return level; }
    @Nullable public Level m_58904_() { return level; } // getLevel
    public void setLevel(Level level) { this.level = level; }
    public boolean hasLevel() { return level != null; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockPos m_58899_() { return worldPosition; } // getBlockPos
    public BlockState getBlockState() { return blockState; }
    public BlockState m_58900_() { return blockState; } // getBlockState
    public void setBlockState(BlockState state) { this.blockState = state; }
    public boolean isRemoved() { return remove; }
    public void setRemoved() { this.remove = true; }
    public void clearRemoved() { this.remove = false; }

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

    /** saveWithFullMetadata: the saved data with its type id and position (as written to chunks). */
    public CompoundTag saveWithFullMetadata() {
        CompoundTag tag = saveWithoutMetadata();
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        if (id != null) tag.putString("id", id.toString());
        tag.putInt("x", worldPosition.m_123341_());
        tag.putInt("y", worldPosition.m_123342_());
        tag.putInt("z", worldPosition.m_123343_());
        return tag;
    }

    /** setChanged: marks the data as changed so its chunk is saved again. */
    public void setChanged() { this.changed = true; }
    public void m_6596_() { setChanged(); } // setChanged
    /** Whether setChanged was called since the last {@link #clearChanged()}. */
    public boolean isChanged() { return changed; }
    public void clearChanged() { this.changed = false; }

    @Override public String toString() { return getClass().getSimpleName() + "@" + worldPosition; }
}
