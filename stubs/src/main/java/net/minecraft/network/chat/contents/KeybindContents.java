// Stand-in for net.minecraft.network.chat.contents.KeybindContents: the name of a key binding ("key.sneak"), shown as
// the key bound to it.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record KeybindContents(String name) implements ComponentContents {
    /** The key bound to the registered key mapping of that name ("Space", "W"), else the name translated. */
    @Override public String text() { return net.minecraft.client.KeyMapping.nameOf(name).getString(); }
}
