// Stand-in for net.minecraft.server.commands.SetBlockCommand (registered by the stand-in Commands): /setblock <x y z>
// <block>[props] places the block state there.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class SetBlockCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setblock").requires(s -> s.hasPermission(2))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("block", BlockStateArgument.block())
                                .executes(ctx -> set(ctx.getSource(), BlockPosArgument.getBlockPos(ctx, "pos"), BlockStateArgument.getBlock(ctx, "block"))))));
    }

    private static int set(CommandSourceStack source, BlockPos pos, BlockState state) {
        // Only places the state and calls no neighbour update afterwards, with no destroy or keep
        // mode, unlike Minecraft's /setblock, which offers those modes and updates neighbours.
        if (source.getLevel().m_8055_(pos) == state || !source.getLevel().m_7731_(pos, state, 2)) {
            source.sendFailure(Component.literal("Could not set the block"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Changed the block at " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_()), true);
        return 1;
    }
}
