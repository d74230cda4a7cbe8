// Stand-in for net.minecraft.network.chat.contents.KeybindContents: the name of a key binding ("key.sneak").
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record KeybindContents(String name) implements ComponentContents {
    /** The binding's name from the language table (no keyboard here), else its id. */
    @Override public String text() { return TranslatableContents.translate(name, name); }
}
