// Stand-in for net.minecraft.server.commands.GameModeCommand (registered by the stand-in Commands): /gamemode <mode>
// [targets] sets the game mode of the source or the targets (creative: a fight's damage no longer kills).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class GameModeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamemode").requires(s -> s.hasPermission(2));
        for (GameType mode : GameType.values()) {
            root.then(Commands.literal(mode.m_46405_())
                    .executes(ctx -> set(ctx.getSource(), List.of(ctx.getSource().m_81375_()), mode))
                    .then(Commands.argument("targets", EntityArgument.players())
                            .executes(ctx -> set(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), mode))));
        }
        dispatcher.register(root);
    }

    private static int set(CommandSourceStack source, Collection<ServerPlayer> targets, GameType mode) {
        int changed = 0;
        for (ServerPlayer player : targets) {
            if (!player.m_143403_(mode)) continue;
            changed++;
            // Minecraft tells the player only when someone else changed its mode, names the mode
            // by its long display name and reports back to the source, which gets nothing here.
            player.m_213846_(Component.literal("Your game mode has been updated to " + mode.m_46405_()));
        }
        return changed;
    }
}
