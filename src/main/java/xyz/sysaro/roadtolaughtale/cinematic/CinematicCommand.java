/*
 * Registers the /rtlcine command tree, which only sources with permission level 2 can run, and
 * implements its four subcommands: list, play, stop and reset. Each of play, stop and reset acts
 * on the sender's own player when no targets are given, or on the selected players otherwise. Play
 * first turns the typed id into a known cinematic id through resolve. Every handler returns a
 * count to Brigadier: ids listed, cinematics started or stopped, or players reset.
 */
package xyz.sysaro.roadtolaughtale.cinematic;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;

/**
 * /rtlcine pour tester les cinematiques : lister, jouer, arrêter, réinitialiser. Reserve aux operateurs.
 */
final class CinematicCommand {

    /**
     * Suggestions are rebuilt from CinematicLoader.ids() on each request, so cinematics loaded
     * after registration are still offered.
     */
    private static final SuggestionProvider<CommandSourceStack> IDS =
            (ctx, builder) -> SharedSuggestionProvider.m_82926_(CinematicLoader.ids(), builder);

    private CinematicCommand() {
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each branch has two executes: the bare one wraps the sender's own player in a
        // one-element list, and the "targets" one passes the selected players.
        dispatcher.register(Commands.m_82127_("rtlcine")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("list")
                        .executes(CinematicCommand::list))
                .then(Commands.m_82127_("play")
                        .then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                                .suggests(IDS)
                                .executes(ctx -> play(ctx, List.of(ctx.getSource().m_81375_())))
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .executes(ctx -> play(ctx, EntityArgument.m_91477_(ctx, "targets"))))))
                .then(Commands.m_82127_("stop")
                        .executes(ctx -> stop(ctx, List.of(ctx.getSource().m_81375_())))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(ctx -> stop(ctx, EntityArgument.m_91477_(ctx, "targets")))))
                .then(Commands.m_82127_("reset")
                        .executes(ctx -> reset(ctx, List.of(ctx.getSource().m_81375_())))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(ctx -> reset(ctx, EntityArgument.m_91477_(ctx, "targets"))))));
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        Collection<ResourceLocation> ids = CinematicLoader.ids();
        String text = ids.stream()
                .map(id -> {
                    CinematicDef def = CinematicLoader.get(id);
                    // An id whose definition lookup returns null is still listed, just without the
                    // placeholder tag.
                    return def != null && def.placeholder ? id + " (placeholder)" : id.toString();
                })
                .collect(Collectors.joining(", "));
        ctx.getSource().m_288197_(
                () -> Component.m_237110_("roadtolaughtale.cinematic.cmd.list", ids.size(), text), false);
        // The command result is the number of known ids, even when the list is empty (0).
        return ids.size();
    }

    private static int play(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> players)
            throws CommandSyntaxException {
        // The id used may differ from what was typed, because resolve can move it into the mod
        // namespace; the error message shows the typed form.
        ResourceLocation id = resolve(ResourceLocationArgument.m_107011_(ctx, "id"));
        if (id == null) {
            ctx.getSource().m_81352_(Component.m_237110_(
                    "roadtolaughtale.cinematic.cmd.unknown", ResourceLocationArgument.m_107011_(ctx, "id").toString()));
            return 0;
        }
        int count = 0;
        for (ServerPlayer player : players) {
            // Scene fixe si l'ancre en fournit une, sinon lecture autour de la position d'ancrage.
            CinematicHooks.Anchor anchor = CinematicHooks.anchorFor(player, id);
            // playAt is used only when the anchor gives both a place and a position; otherwise
            // play runs with the anchor position, which may be null, plus its yaw and focus.
            boolean started = anchor.place() != null && anchor.pos() != null
                    ? Cinematics.playAt(player, id, anchor.place(), anchor.pos(), anchor.yaw(), true)
                    : Cinematics.play(player, id, anchor.pos(), anchor.yaw(), anchor.focus(), true);
            if (started) {
                count++;
            }
        }
        // The lambda given to the feedback call needs an effectively final copy of the counter.
        int played = count;
        ctx.getSource().m_288197_(
                () -> Component.m_237110_("roadtolaughtale.cinematic.cmd.played", id.toString(), played), true);
        return count;
    }

    private static int stop(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> players) {
        int count = 0;
        for (ServerPlayer player : players) {
            // Only players for whom stop returns true are counted, so the result can be lower than
            // the number of targets.
            if (Cinematics.stop(player)) {
                count++;
            }
        }
        int stopped = count;
        ctx.getSource().m_288197_(
                () -> Component.m_237110_("roadtolaughtale.cinematic.cmd.stopped", stopped), true);
        return count;
    }

    private static int reset(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            Cinematics.resetSeen(player);
        }
        ctx.getSource().m_288197_(
                () -> Component.m_237110_("roadtolaughtale.cinematic.cmd.reset", players.size()), true);
        // Unlike play and stop, this returns the number of targets whether or not each one had
        // anything to reset.
        return players.size();
    }

    /** Tolere l'oubli du namespace : un chemin seul est cherche dans le namespace du mod. */
    @Nullable
    private static ResourceLocation resolve(ResourceLocation typed) {
        // The exact id is tried first. For example, a bare "intro" parses with the default
        // namespace; if nothing is found there, the same path is looked up under
        // RoadToLaughTale.id, and null is returned if that fails too.
        if (CinematicLoader.get(typed) != null) {
            return typed;
        }
        ResourceLocation ours = RoadToLaughTale.id(typed.m_135815_());
        return CinematicLoader.get(ours) != null ? ours : null;
    }
}
