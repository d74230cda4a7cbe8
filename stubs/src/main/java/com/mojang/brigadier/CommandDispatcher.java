// Stand-in for com.mojang.brigadier.CommandDispatcher (written from the mod's calls): holds the command tree,
// parses a command line against it (literals, arguments, requirements, redirects) and runs the matched command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    /** Adds the literal's tree under the root (merged with a same-named command) and returns the root's node for it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return (LiteralCommandNode<S>) root.getChild(command.getLiteral());
    }

    /** The result of parsing: the context reached, how far the input was read, and the error if it went wrong. */
    public record ParseResults<S>(CommandContext<S> context, StringReader reader, CommandSyntaxException error) {
        public boolean complete() { return !reader.canRead() && error == null; }
    }

    public ParseResults<S> parse(String command, S source) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        return parseNodes(root, new StringReader(input), new CommandContext<>(source, input));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> context) {
        S source = context.getSource();
        ParseResults<S> best = null;
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            CommandContext<S> ctx = context.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, ctx);
                if (reader.canRead() && reader.peek() != ' ')
                    throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
                continue;
            } catch (RuntimeException e) {
                if (error == null) error = CommandSyntaxException.at(reader, String.valueOf(e.getMessage()));
                continue;
            }
            ctx.setCommand(child.getCommand());
            ParseResults<S> result;
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                if (child.getRedirect() != null) ctx.setCommand(null);
                result = parseNodes(child.getRedirect() != null ? child.getRedirect() : child, reader, ctx);
            } else {
                result = new ParseResults<>(ctx, reader, null);
            }
            if (result.complete()) return result;
            if (best == null || result.reader().getCursor() > best.reader().getCursor()) best = result;
        }
        if (best != null && (error == null || best.reader().getCursor() > original.getCursor())) return best;
        return new ParseResults<>(context, original, error);
    }

    /** Parses and runs {@code input} for {@code source}; a syntax error (unknown command, bad argument) is thrown. */
    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.reader().canRead()) {
            if (parse.error() != null) throw parse.error();
            throw CommandSyntaxException.at(parse.reader(), parse.reader().getCursor() == 0
                    ? "Unknown command" : "Incorrect argument for command");
        }
        CommandContext<S> context = parse.context();
        if (context.getCommand() == null)
            throw CommandSyntaxException.at(parse.reader(), "Unknown or incomplete command");
        return context.getCommand().run(context);
    }
}
