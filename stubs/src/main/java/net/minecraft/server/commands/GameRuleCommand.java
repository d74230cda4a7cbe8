// Stand-in for net.minecraft.server.commands.GameRuleCommand (registered by the stand-in Commands): /gamerule <rule>
// tells the rule's value, /gamerule <rule> <value> sets it; one literal per rule registered so far (the mods' too).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

public class GameRuleCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamerule").requires(s -> s.hasPermission(2));
        GameRules defaults = new GameRules();
        for (GameRules.Key<?> key : GameRules.registered().keySet()) {
            String name = key.m_46328_();
            ArgumentType<?> type = defaults.m_46170_((GameRules.Key) key) instanceof GameRules.BooleanValue ? BoolArgumentType.bool() : IntegerArgumentType.integer();
            root.then(Commands.literal(name)
                    .executes(ctx -> {
                        String value = rule(ctx.getSource(), name).serialize();
                        ctx.getSource().sendSuccess(() -> Component.literal("Gamerule " + name + " is currently set to: " + value), false);
                        // Minecraft returns the rule's command result here (an int rule's value,
                        // or 1 or 0 for a boolean rule), not a fixed 1.
                        return 1;
                    })
                    .then(Commands.argument("value", type).executes(ctx -> {
                        GameRules.Value<?> rule = rule(ctx.getSource(), name);
                        rule.deserialize(String.valueOf(ctx.getArgument("value", Object.class)));
                        ctx.getSource().sendSuccess(() -> Component.literal("Gamerule " + name + " is now set to: " + rule.serialize()), true);
                        // The set branch likewise returns 1 where Minecraft returns the new
                        // value's command result.
                        return 1;
                    })));
        }
        dispatcher.register(root);
    }

    private static GameRules.Value<?> rule(CommandSourceStack source, String name) { return source.getServer().m_129900_().byName(name); }
}
