// Stand-in for net.minecraft.network.chat.ComponentContents: what a component says (literal, translatable, keybind).
package net.minecraft.network.chat;

public interface ComponentContents {
    /**
     * Equals an empty literal text here, unlike the game's own separate empty contents.
     */
    ComponentContents EMPTY = new net.minecraft.network.chat.contents.LiteralContents("");

    /** The plain text of these contents alone (no siblings), translated where needed. */
    String text();
}
