// Stand-in for net.minecraft.network.chat.contents.LiteralContents: a fixed text.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record LiteralContents(String text) implements ComponentContents {
}
