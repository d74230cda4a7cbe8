// Stand-in for net.minecraft.server.commands.TimeCommand (registered by the stand-in Commands): /time set <ticks|day|night>
// sets the time of day of every level; /time query <daytime|gametime> tells the source's level's.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class TimeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Offers only set day, set night or a tick count, and query daytime or gametime;
        // Minecraft's /time also has add, noon, midnight and query day.
        dispatcher.register(Commands.literal("time").requires(s -> s.hasPermission(2))
                .then(Commands.literal("set")
                        .then(Commands.literal("day").executes(ctx -> set(ctx.getSource(), 1000)))
                        .then(Commands.literal("night").executes(ctx -> set(ctx.getSource(), 13000)))
                        .then(Commands.argument("time", IntegerArgumentType.integer(0))
                                .executes(ctx -> set(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "time")))))
                .then(Commands.literal("query")
                        .then(Commands.literal("daytime").executes(ctx -> query(ctx.getSource(), ctx.getSource().getLevel().m_46468_() % 24000L)))
                        .then(Commands.literal("gametime").executes(ctx -> query(ctx.getSource(), ctx.getSource().getLevel().m_46467_())))));
    }

    private static int query(CommandSourceStack source, long time) {
        source.sendSuccess(() -> Component.literal("The time is " + time), false);
        return (int) time;
    }

    private static int set(CommandSourceStack source, int time) {
        for (ServerLevel level : source.getServer().m_129785_()) level.setDayTime(time);
        source.sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return time;
    }
}
