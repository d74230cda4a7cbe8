// Stand-in for com.mojang.brigadier.builder.LiteralArgumentBuilder (written from the mod's calls).
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> {
}
