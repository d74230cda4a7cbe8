// Stand-in for net.minecraft.server.commands.SummonCommand (registered by the stand-in Commands): /summon <entity>
// [x y z] makes the entity there (the source's position if none), a mob finalized as spawned by a command.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class SummonCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("summon").requires(s -> s.hasPermission(2))
                .then(Commands.argument("entity", ResourceLocationArgument.id())
                        .executes(ctx -> summon(ctx.getSource(), ResourceLocationArgument.getId(ctx, "entity"), ctx.getSource().getPosition()))
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(ctx -> summon(ctx.getSource(), ResourceLocationArgument.getId(ctx, "entity"), Vec3Argument.getVec3(ctx, "pos"))))));
    }

    /**
     * There is no NBT argument and no check of world bounds, unlike Minecraft's /summon, which
     * accepts entity NBT and refuses positions outside the spawnable bounds.
     */
    private static int summon(CommandSourceStack source, ResourceLocation id, Vec3 pos) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        ServerLevel level = source.getLevel();
        Entity entity = type == null || type == EntityType.PLAYER ? null : type.m_20615_(level);
        if (entity == null) {
            source.sendFailure(Component.literal(type == null ? "Can't find element '" + id + "' of type minecraft:entity_type" : "Unable to summon entity"));
            return 0;
        }
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, entity.m_146908_(), entity.m_146909_());
        if (entity instanceof Mob mob) mob.m_6518_(level, level.m_6436_(BlockPos.m_274446_(pos)), MobSpawnType.COMMAND, null, null);
        level.m_7967_(entity);
        source.sendSuccess(() -> Component.literal("Summoned new ").append(entity.m_5446_()), true);
        return 1;
    }
}
