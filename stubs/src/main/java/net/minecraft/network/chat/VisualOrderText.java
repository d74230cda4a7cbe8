// Part of the net.minecraft.network.chat stand-in: a component's text as one styled run (what getVisualOrderText gives).
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public record VisualOrderText(String text, Style style) implements FormattedCharSequence {
    @Override public String toString() { return text; }
}
