// Stand-in for net.minecraft.server.commands.KillCommand (registered by the stand-in Commands): /kill [targets] kills
// the source or the targets (living ones take deadly damage, so their death events fire; others are removed).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class KillCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("kill").requires(s -> s.hasPermission(2))
                .executes(ctx -> kill(ctx.getSource(), List.of(ctx.getSource().m_81375_())))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .executes(ctx -> kill(ctx.getSource(), EntityArgument.getEntities(ctx, "targets")))));
    }

    private static int kill(CommandSourceStack source, Collection<? extends Entity> targets) {
        for (Entity e : targets) {
            if (e instanceof LivingEntity living) living.m_6469_(living.m_269291_().m_269341_(), Float.MAX_VALUE);
            else e.m_142687_(Entity.RemovalReason.KILLED);
        }
        String who = targets.size() == 1 ? targets.iterator().next().m_5446_().getString() : targets.size() + " entities";
        // Unlike Minecraft, which sends the translatable commands.kill.success.single or
        // commands.kill.success.multiple message, this stub sends a plain English literal text.
        source.sendSuccess(() -> Component.literal("Killed " + who), true);
        return targets.size();
    }
}
