// Stand-in for net.minecraft.client.gui.components.Button (written from the mod's calls): a clickable widget that runs
// its OnPress action; built with Button.builder(...).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * Builder gathers the message, the action, the bounds (150 by 20 unless set) and a tooltip, and
 * build passes them to the protected constructor. A left click that AbstractWidget accepts reaches
 * onClick, which hands this button to the OnPress action.
 */
public class Button extends AbstractWidget {
    /** What a press does. */
    @FunctionalInterface
    public interface OnPress {
        void m_93750_(Button button); // onPress
    }

    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder m_253074_(Component message, OnPress onPress) { // builder
        return new Builder(message, onPress);
    }

    public static Builder builder(Component message, OnPress onPress) {
        return m_253074_(message, onPress);
    }

    public void m_5691_() { // onPress
        onPress.m_93750_(this);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        m_5691_();
    }

    /** Collects a button's message, action, bounds and tooltip. */
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder m_252987_(int x, int y, int width, int height) { // bounds
            return pos(x, y).size(width, height);
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder m_257505_(Tooltip tooltip) { // tooltip
            this.tooltip = tooltip;
            return this;
        }

        public Button m_253136_() { // build
            Button button = new Button(x, y, width, height, message, onPress);
            button.m_257544_(tooltip);
            return button;
        }

        public Button build() {
            return m_253136_();
        }
    }
}
