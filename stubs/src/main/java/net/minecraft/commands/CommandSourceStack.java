// Stand-in for net.minecraft.commands.CommandSourceStack (written from the mod's calls): who runs a command
// (an entity, usually a player, or the console when null), from where, with which permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandSourceStack implements net.minecraft.commands.SharedSuggestionProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger("Console");

    private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final MinecraftServer server;

    public CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, int permission, MinecraftServer server) {
        this.entity = entity;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.server = server;
    }

    public Entity getEntity() { return entity; }
    public Vec3 getPosition() { return position; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public boolean hasPermission(int level) { return permission >= level; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** Tells the source (the player's chat, or the console log). */
    public void sendSystemMessage(Component message) {
        if (entity instanceof ServerPlayer p) p.m_213846_(message);
        else if (entity == null) LOGGER.info(message.getString());
    }

    /**
     * allowLogging is ignored: when it is true, the real method also passes the message on to
     * operators and the server log, but here only the source is told.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) { sendSystemMessage(message.get()); }

    public void sendFailure(Component message) { sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED)); }

    @Override public boolean m_6761_(int level) { return hasPermission(level); } // hasPermission
    public ServerPlayer m_81375_() throws CommandSyntaxException { return getPlayerOrException(); } // getPlayerOrException
    public MinecraftServer m_81377_() { return getServer(); } // getServer
    public ServerLevel m_81372_() { return getLevel(); } // getLevel
    public Vec3 m_81371_() { return getPosition(); } // getPosition
    public void m_288197_(Supplier<Component> message, boolean allowLogging) { sendSuccess(message, allowLogging); } // sendSuccess
    public void m_81352_(Component message) { sendFailure(message); } // sendFailure
}
