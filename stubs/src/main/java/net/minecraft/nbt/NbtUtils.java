// Stand-in for net.minecraft.nbt.NbtUtils (written from the mod's calls).
package net.minecraft.nbt;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

public class NbtUtils {
    /** A UUID as an int array of four ints, most significant first. */
    public static IntArrayTag createUUID(UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    public static UUID loadUUID(Tag tag) {
        // A tag of the wrong type and an array of the wrong length both give this one message,
        // which shows the whole tag. Minecraft gives two separate messages, one naming the type
        // and one naming the length.
        if (!(tag instanceof IntArrayTag a) || a.getAsArray().length != 4)
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + tag);
        int[] v = a.getAsArray();
        return new UUID((long) v[0] << 32 | (v[1] & 0xFFFFFFFFL), (long) v[2] << 32 | (v[3] & 0xFFFFFFFFL));
    }

    public static CompoundTag writeBlockPos(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("X", pos.m_123341_());
        tag.putInt("Y", pos.m_123342_());
        tag.putInt("Z", pos.m_123343_());
        return tag;
    }

    public static BlockPos readBlockPos(CompoundTag tag) {
        return new BlockPos(tag.getInt("X"), tag.getInt("Y"), tag.getInt("Z"));
    }

    /** {Name: block id, Properties: {property: value name}}. */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        tag.putString("Name", id == null ? "minecraft:air" : id.toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag props = new CompoundTag();
            state.getValues().forEach((p, v) -> props.putString(p.getName(), valueName(p, v)));
            tag.put("Properties", props);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    /** The named block's state with the stored properties (unknown ones skipped); air when the block is unknown. {@code blocks} (the block lookup) is not needed here. */
    public static BlockState readBlockState(Object blocks, CompoundTag tag) {
        // Minecraft resolves the name through the given lookup. This stub uses the Forge block
        // registry instead.
        Block block = tag.contains("Name", Tag.TAG_STRING) ? ForgeRegistries.BLOCKS.getValue(new ResourceLocation(tag.getString("Name"))) : null;
        if (block == null) return Blocks.f_50016_.m_49966_();
        BlockState state = block.m_49966_();
        CompoundTag props = tag.getCompound("Properties");
        for (String name : props.getAllKeys()) {
            Property<?> p = block.getStateDefinition().getProperty(name);
            if (p != null) state = withValue(state, p, props.getString(name));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        // A value name the property does not know leaves the state unchanged and logs nothing.
        // Minecraft also keeps the state, but logs a warning.
        return property.getValue(value).map(v -> state.m_61124_(property, v)).orElse(state);
    }

    public static IntArrayTag m_129226_(UUID id) { return createUUID(id); } // createUUID
    public static UUID m_129233_(Tag tag) { return loadUUID(tag); } // loadUUID
    public static CompoundTag m_129224_(BlockPos pos) { return writeBlockPos(pos); } // writeBlockPos
    public static BlockPos m_129239_(CompoundTag tag) { return readBlockPos(tag); } // readBlockPos
    public static CompoundTag m_129202_(BlockState state) { return writeBlockState(state); } // writeBlockState
    public static BlockState m_247651_(Object blocks, CompoundTag tag) { return readBlockState(blocks, tag); } // readBlockState
}
