// Stand-in for net.minecraft.client.gui.components.AbstractWidget (written from the mod's calls): a screen widget with
// bounds, a message, and active/visible flags; a click inside an active, visible widget reaches onClick.
package net.minecraft.client.gui.components;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected Component message;
    public boolean f_93623_ = true; // active
    public boolean active = true;
    public boolean f_93624_ = true; // visible
    @Nullable
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int m_252754_() { // getX
        return x;
    }

    public int m_252907_() { // getY
        return y;
    }

    public int m_5711_() { // getWidth
        return width;
    }

    public int m_93694_() { // getHeight
        return height;
    }

    public Component getMessage() {
        return message;
    }

    public void m_257544_(@Nullable Tooltip tooltip) { // setTooltip
        this.tooltip = tooltip;
    }

    /** Active under both of its names (the mod writes one or the other). */
    public boolean isActive() {
        return f_93623_ && active && f_93624_;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !isActive() || !isMouseOver(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY);
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    public void onClick(double mouseX, double mouseY) {
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // render
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (message == null ? "" : message.getString()) + "]";
    }
}
