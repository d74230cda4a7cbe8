// Stand-in for com.mojang.brigadier.tree.RootCommandNode: the top of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, s -> true, null); }

    @Override public String getName() { return ""; }

    @Override public void parse(StringReader reader, CommandContext<S> context) { }
}
