// Stand-in for net.minecraft.world.level.chunk.LevelChunk (written from the mod's calls): a chunk of a level,
// with its generation status (EMPTY, TERRAIN after the generator's terrain, FULL after decoration).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    public static final int EMPTY = 0, TERRAIN = 1, FULL = 2;

    private final Level level;
    private int status;
    private boolean busy;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public int status() { return status; }
    public void setStatus(int status) { this.status = status; }
    /** Whether a generation step of this chunk is running (its writes go straight to it). */
    public boolean busy() { return busy; }
    public void setBusy(boolean busy) { this.busy = busy; }
}
