// Stand-in for net.minecraft.world.level.levelgen.structure.StructureStart (written from the mod's calls): one
// placed structure; INVALID when there is none.
package net.minecraft.world.level.levelgen.structure;

import javax.annotation.Nullable;
import net.minecraft.world.level.ChunkPos;

public class StructureStart {
    public static final StructureStart f_73561_ = new StructureStart(null, new ChunkPos(0, 0), null); // INVALID_START

    @Nullable private final Structure structure;
    private final ChunkPos chunkPos;
    @Nullable private final BoundingBox box;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, @Nullable BoundingBox box) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.box = box;
    }

    public boolean m_73603_() { return structure != null && box != null; } // isValid
    /**
     * Null for INVALID here; Minecraft throws instead.
     */
    public BoundingBox m_73601_() { return box; } // getBoundingBox
    public ChunkPos m_163625_() { return chunkPos; } // getChunkPos
    @Nullable public Structure m_226861_() { return structure; } // getStructure
}
