// Stand-in for net.minecraft.commands.arguments.coordinates.BlockPosArgument (for the vanilla commands): a block
// position "x y z", whole numbers or relative ("~").
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

/**
 * Hands every input to WorldCoordinates, while Minecraft's sends '^' local positions to
 * LocalCoordinates and lists examples.
 */
public class BlockPosArgument implements ArgumentType<WorldCoordinates> {
    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, WorldCoordinates.class).getBlockPos(ctx.getSource());
    }

    @Override public WorldCoordinates parse(StringReader reader) throws CommandSyntaxException { return WorldCoordinates.parse(reader, true); }
}
