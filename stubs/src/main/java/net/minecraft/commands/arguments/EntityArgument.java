// Stand-in for net.minecraft.commands.arguments.EntityArgument (written from the mod's calls): an entity or player
// given by name, UUID or selector (@s self, @p nearest player, @a all players, @r random player, @e all entities).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    /** What was typed ("@p", a name or a UUID); resolved against the command's source when the command runs. */
    public record Selector(String text, boolean single, boolean playersOnly) {
        /**
         * No permission check is made here, while the real selector refuses @-selectors unless the
         * source has permission level 2.
         */
        public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
            List<Entity> found = new ArrayList<>();
            MinecraftServer server = source.getServer();
            List<ServerPlayer> players = new ArrayList<>(server.m_6846_().m_11314_());
            switch (text) {
                case "@s" -> { if (source.getEntity() != null) found.add(source.getEntity()); }
                case "@a" -> found.addAll(players);
                case "@r" -> { if (!players.isEmpty()) found.add(players.get(ThreadLocalRandom.current().nextInt(players.size()))); }
                case "@p" -> {
                    ServerPlayer nearest = null;
                    for (ServerPlayer p : players)
                        if ((source.getLevel() == null || p.m_284548_() == source.getLevel())
                                && (nearest == null || p.m_20238_(source.getPosition()) < nearest.m_20238_(source.getPosition()))) nearest = p;
                    if (nearest != null) found.add(nearest);
                }
                case "@e" -> { for (ServerLevel level : server.m_129785_()) for (Entity e : level.m_8583_()) found.add(e); }
                default -> {
                    ServerPlayer byName = server.m_6846_().m_11255_(text);
                    if (byName != null) found.add(byName);
                    else if (!playersOnly) {
                        for (ServerLevel level : server.m_129785_())
                            for (Entity e : level.m_8583_()) if (e.m_20149_().equalsIgnoreCase(text)) found.add(e);
                    } else {
                        for (ServerPlayer p : players) if (p.m_20149_().equalsIgnoreCase(text)) found.add(p);
                    }
                }
            }
            if (playersOnly) found.removeIf(e -> !(e instanceof ServerPlayer));
            if (found.isEmpty()) throw new CommandSyntaxException(playersOnly ? "No player was found" : "No entity was found");
            return found;
        }
    }

    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() { return new EntityArgument(true, false); }
    public static EntityArgument entities() { return new EntityArgument(false, false); }
    public static EntityArgument player() { return new EntityArgument(true, true); }
    public static EntityArgument players() { return new EntityArgument(false, true); }

    /**
     * With several matches this returns the first, whereas the real method throws when more than
     * one entity is found.
     */
    public static Entity getEntity(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, Selector.class).findEntities(ctx.getSource()).get(0);
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, Selector.class).findEntities(ctx.getSource());
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return (ServerPlayer) ctx.getArgument(name, Selector.class).findEntities(ctx.getSource()).get(0);
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : ctx.getArgument(name, Selector.class).findEntities(ctx.getSource())) out.add((ServerPlayer) e);
        return out;
    }

    public static EntityArgument m_91466_() { return player(); } // player
    public static EntityArgument m_91470_() { return players(); } // players
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException { return getPlayer(ctx, name); } // getPlayer
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException { return getPlayers(ctx, name); } // getPlayers

    @Override public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if ("spare".indexOf(kind) < 0) { reader.setCursor(start); throw CommandSyntaxException.at(reader, "Unknown selector type '@" + kind + "'"); }
            // The real parser reads bracketed options such as limit or distance, but here any '['
            // after a selector is a syntax error.
            if (reader.canRead() && reader.peek() == '[') throw CommandSyntaxException.at(reader, "Selector arguments are not supported here");
            text = "@" + kind;
            boolean many = kind == 'a' || kind == 'e';
            if (single && many) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, playersOnly ? "Only one player is allowed, but the provided selector allows more than one"
                        : "Only one entity is allowed, but the provided selector allows more than one");
            }
            if (playersOnly && kind == 'e') {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Only players may be affected by this command, but the provided selector includes entities");
            }
        } else {
            text = reader.readUnquotedString();
            if (text.isEmpty()) throw CommandSyntaxException.at(reader, "Invalid name or UUID");
        }
        return new Selector(text, single, playersOnly);
    }
}
