// Stand-in for net.minecraft.server.commands.GiveCommand (registered by the stand-in Commands): /give <targets> <item>
// [count] puts the items in each target's inventory; what does not fit is dropped at its feet.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GiveCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ItemArgument.item())
                                .executes(ctx -> give(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), ItemArgument.getItem(ctx, "item"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(ctx -> give(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"),
                                                ItemArgument.getItem(ctx, "item"), IntegerArgumentType.getInteger(ctx, "count")))))));
    }

    private static int give(CommandSourceStack source, Collection<ServerPlayer> targets, Item item, int count) {
        for (ServerPlayer player : targets) {
            // No upper bound here; Minecraft refuses counts above 100 stacks of the item.
            for (int left = count; left > 0; ) {
                ItemStack stack = new ItemStack(item, Math.min(left, item.m_41459_()));
                left -= stack.m_41613_();
                player.m_150109_().m_36054_(stack);
                // Minecraft also clears the dropped item's pickup delay, makes the player its
                // owner, and plays a pickup sound when all fits.
                if (!stack.m_41619_()) player.m_36176_(stack, false);
            }
        }
        Component name = new ItemStack(item).m_41786_();
        String to = targets.size() == 1 ? targets.iterator().next().m_7755_().getString() : targets.size() + " players";
        source.sendSuccess(() -> Component.literal("Gave " + count + " [" + name.getString() + "] to " + to), true);
        return targets.size();
    }
}
