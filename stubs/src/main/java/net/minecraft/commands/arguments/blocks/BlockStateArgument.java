// Stand-in for net.minecraft.commands.arguments.blocks.BlockStateArgument (for /setblock): a block by id with
// optional properties, "ns:id[name=value,...]"; properties not given keep the block's default.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Optional;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Parses to a bare BlockState, where Minecraft's argument yields a BlockInput and also reads
 * block-entity NBT in braces; in this stub a "{...}" suffix is left unread.
 */
public class BlockStateArgument implements ArgumentType<BlockState> {
    public static BlockStateArgument block() { return new BlockStateArgument(); }

    public static BlockState getBlock(CommandContext<?> ctx, String name) { return ctx.getArgument(name, BlockState.class); }

    @Override public BlockState parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        ResourceLocation id = ResourceLocationArgument.id().parse(reader);
        Block block = ForgeRegistries.BLOCKS.getValue(id);
        if (block == null) { reader.setCursor(start); throw CommandSyntaxException.at(reader, "Unknown block type '" + id + "'"); }
        BlockState state = block.m_49966_();
        if (!reader.canRead() || reader.peek() != '[') return state;
        reader.skip();
        while (reader.canRead() && reader.peek() != ']') {
            int at = reader.getCursor();
            String name = reader.readUnquotedString();
            Property<?> property = block.getStateDefinition().getProperty(name);
            if (property == null) { reader.setCursor(at); throw CommandSyntaxException.at(reader, "Block " + id + " does not have property '" + name + "'"); }
            if (!reader.canRead() || reader.read() != '=') throw CommandSyntaxException.at(reader, "Expected value for property '" + name + "' on block " + id);
            at = reader.getCursor();
            String value = reader.readUnquotedString();
            Optional<BlockState> next = with(state, property, value);
            if (next.isEmpty()) { reader.setCursor(at); throw CommandSyntaxException.at(reader, "Block " + id + " does not accept '" + value + "' for " + name + " property"); }
            // A property given twice is simply overwritten in this stub; Minecraft rejects a
            // duplicate property.
            state = next.get();
            if (reader.canRead() && reader.peek() == ',') reader.skip();
        }
        if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected closing ] for block state properties");
        reader.skip();
        return state;
    }

    private static <T extends Comparable<T>> Optional<BlockState> with(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.m_61124_(property, v));
    }
}
