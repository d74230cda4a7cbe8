// Stand-in for net.minecraft.server.commands.TeleportCommand (registered by the stand-in Commands): /tp <x y z> moves
// the source, /tp <targets> <x y z> [yaw pitch] the targets, turned that way if given ("teleport" is the same command).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class TeleportCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : new String[]{"teleport", "tp"}) {
            // Only the location forms exist: there is no teleport to an entity and no facing form,
            // and yaw and pitch take plain numbers, where Minecraft uses a rotation argument that
            // also accepts ~ relative values.
            dispatcher.register(Commands.literal(name).requires(s -> s.hasPermission(2))
                    .then(Commands.argument("location", Vec3Argument.vec3())
                            .executes(ctx -> teleport(ctx.getSource(), java.util.Collections.singletonList(ctx.getSource().getEntity()), Vec3Argument.getVec3(ctx, "location"), null)))
                    .then(Commands.argument("targets", EntityArgument.entities())
                            .then(Commands.argument("location", Vec3Argument.vec3())
                                    .executes(ctx -> teleport(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"), Vec3Argument.getVec3(ctx, "location"), null))
                                    .then(Commands.argument("yaw", DoubleArgumentType.doubleArg(-360, 360))
                                            .then(Commands.argument("pitch", DoubleArgumentType.doubleArg(-90, 90))
                                                    .executes(ctx -> teleport(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"), Vec3Argument.getVec3(ctx, "location"),
                                                            new float[]{(float) DoubleArgumentType.getDouble(ctx, "yaw"), (float) DoubleArgumentType.getDouble(ctx, "pitch")})))))));
        }
    }

    private static int teleport(CommandSourceStack source, Collection<? extends Entity> targets, Vec3 to, float[] rotation) throws CommandSyntaxException {
        if (targets.contains(null)) throw new CommandSyntaxException("An entity is required to run this command here");
        for (Entity e : targets) {
            float yaw = rotation == null ? e.m_146908_() : rotation[0], pitch = rotation == null ? e.m_146909_() : rotation[1];
            if (e instanceof ServerPlayer p) p.m_8999_(source.getLevel(), to.f_82479_, to.f_82480_, to.f_82481_, yaw, pitch);
            else {
                // Moves a non-player only within its current level, whereas Minecraft's /tp also
                // carries it into the source's level.
                e.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
                e.m_146922_(yaw); // setYRot
                e.m_146926_(pitch); // setXRot
            }
        }
        String who = targets.size() == 1 ? targets.iterator().next().m_5446_().getString() : targets.size() + " entities";
        source.sendSuccess(() -> Component.literal(String.format(java.util.Locale.ROOT, "Teleported %s to %.6f, %.6f, %.6f", who, to.f_82479_, to.f_82480_, to.f_82481_)), true);
        return targets.size();
    }
}
