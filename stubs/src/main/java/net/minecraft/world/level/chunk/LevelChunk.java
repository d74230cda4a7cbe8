// Stand-in for net.minecraft.world.level.chunk.LevelChunk (written from the mod's calls): a chunk of a level,
// with its generation status (EMPTY, TERRAIN after the generator's terrain, FULL after decoration), whether its
// blocks changed after generation (so its server level saves them) and whether they were read back from the world.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    public static final int EMPTY = 0, TERRAIN = 1, FULL = 2;

    private final Level level;
    private int status;
    private boolean busy, unsaved, restored, entitiesLoaded;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public int status() { return status; }
    public void setStatus(int status) { this.status = status; }
    /** Whether a generation step of this chunk is running (its writes go straight to it). */
    public boolean busy() { return busy; }
    public void setBusy(boolean busy) { this.busy = busy; }

    /** A block changed: once the chunk is made, outside generation, the chunk is to be saved. */
    @Nullable
    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) { // setBlockState
        BlockState old = super.m_6978_(pos, state, moved);
        if (old != null) markUnsaved();
        return old;
    }

    /** Changed after generation (not by a generation step): saved with the level. */
    public void markUnsaved() {
        if (status == FULL && !busy && !(level instanceof ServerLevel server && server.generating())) unsaved = true;
    }
    public boolean unsaved() { return unsaved; }
    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }
    /** Read back from the world folder: generation no longer writes here. */
    public boolean restored() { return restored; }
    public void setRestored() { restored = true; }
    /** Its saved entities have been added to the level. */
    public boolean entitiesLoaded() { return entitiesLoaded; }
    public void setEntitiesLoaded() { entitiesLoaded = true; }
}
