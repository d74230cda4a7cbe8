// Stand-in for net.minecraft.world.level.chunk.storage.ChunkSerializer (written for the host's chunk files): a chunk's
// blocks (each non-empty section as a palette of block states and every block's index in it) and its block
// entities, to NBT and back.
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Each non-empty section becomes its Y, a palette, and one int palette index per block; the index
 * array is left out when the palette has a single state, and read then fills the whole section
 * with that state. Unlike Minecraft's serializer, this stub writes and reads no biomes, light,
 * heightmaps, status or entities, and keeps plain int indices rather than packed long arrays.
 */
public class ChunkSerializer {
    /** write: the chunk's position, sections and block entities. */
    public static CompoundTag write(LevelChunk chunk) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunk.m_7697_().f_45578_);
        tag.putInt("zPos", chunk.m_7697_().f_45579_);
        ListTag sections = new ListTag();
        for (int i = 0; i < chunk.m_151559_(); i++) {
            LevelChunkSection section = chunk.m_183278_(i);
            if (section.m_188008_()) continue;
            List<BlockState> palette = new ArrayList<>();
            Map<BlockState, Integer> index = new HashMap<>();
            int[] data = new int[4096];
            for (int j = 0; j < data.length; j++) {
                data[j] = index.computeIfAbsent(section.m_62982_(j & 15, j >> 8, j >> 4 & 15), s -> { palette.add(s); return palette.size() - 1; });
            }
            CompoundTag s = new CompoundTag();
            s.putInt("Y", chunk.m_151566_(i));
            ListTag states = new ListTag();
            for (BlockState state : palette) states.add(NbtUtils.writeBlockState(state));
            s.put("palette", states);
            if (palette.size() > 1) s.putIntArray("data", data);
            sections.add(s);
        }
        tag.put("sections", sections);
        ListTag blockEntities = new ListTag();
        for (Map.Entry<BlockPos, BlockEntity> e : chunk.getBlockEntities().entrySet()) {
            CompoundTag be = e.getValue().saveWithoutMetadata();
            be.putInt("x", e.getKey().m_123341_());
            be.putInt("y", e.getKey().m_123342_());
            be.putInt("z", e.getKey().m_123343_());
            blockEntities.add(be);
        }
        tag.put("block_entities", blockEntities);
        return tag;
    }

    /** read: puts the saved blocks and block entities into a new, empty chunk. */
    public static void read(LevelChunk chunk, CompoundTag tag) {
        ListTag sections = tag.getList("sections", Tag.TAG_COMPOUND);
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag s = sections.getCompound(i);
            int y = s.getInt("Y") << 4;
            if (chunk.m_151562_(y)) continue;
            LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(y));
            ListTag states = s.getList("palette", Tag.TAG_COMPOUND);
            BlockState[] palette = new BlockState[states.size()];
            for (int p = 0; p < palette.length; p++) palette[p] = NbtUtils.readBlockState(null, states.getCompound(p));
            int[] data = s.getIntArray("data");
            for (int j = 0; j < 4096; j++) section.m_62991_(j & 15, j >> 8, j >> 4 & 15, palette[data.length == 4096 ? data[j] : 0], false);
        }
        ListTag blockEntities = tag.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag be = blockEntities.getCompound(i);
            BlockPos pos = new BlockPos(be.getInt("x"), be.getInt("y"), be.getInt("z"));
            BlockState state = chunk.m_8055_(pos);
            BlockEntity entity = state.m_60734_().newBlockEntity(pos, state);
            if (entity == null) continue;
            entity.load(be);
            chunk.setBlockEntity(pos, entity);
        }
    }
}
