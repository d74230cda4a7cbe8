// Stand-in for net.minecraft.client.gui.components.Tooltip (written from the mod's calls): a widget's hover text.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip m_257550_(Component message) { // create
        return new Tooltip(message);
    }

    public Component message() {
        return message;
    }
}
