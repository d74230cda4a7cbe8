// Stand-in for net.minecraft.client.gui.screens.Screen (written from the mod's calls): a GUI screen with its widgets.
// Minecraft.setScreen calls m_6575_ (size + init); clicks and keys reach the widgets; rendering draws nothing.
// The mod overrides either the SRG or the Mojang name of a hook, so each SRG hook calls its Mojang twin.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component f_96539_; // title
    protected final Component title;
    protected Minecraft f_96541_; // minecraft
    protected Minecraft minecraft;
    protected Font f_96547_; // font
    protected Font font;
    public int f_96543_; // width
    public int width;
    public int f_96544_; // height
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
        this.title = title;
    }

    public Component m_96636_() { // getTitle
        return f_96539_;
    }

    /** Sizes the screen and (re)builds its widgets. */
    public void m_6575_(Minecraft minecraft, int width, int height) { // init
        this.f_96541_ = this.minecraft = minecraft;
        this.f_96547_ = this.font = minecraft.f_91062_;
        this.f_96543_ = this.width = width;
        this.f_96544_ = this.height = height;
        widgets.clear();
        m_7856_();
    }

    protected void m_7856_() { // init
        init();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        widgets.clear();
        m_7856_();
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) { // addRenderableWidget
        widgets.add(widget);
        return widget;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        return m_142416_(widget);
    }

    /** The widgets of this screen, in the order they were added. */
    public List<AbstractWidget> getWidgets() {
        return Collections.unmodifiableList(widgets);
    }

    public void m_86600_() { // tick
    }

    public void m_7861_() { // removed
    }

    public void m_7379_() { // onClose
        Minecraft.m_91087_().m_91152_(null);
    }

    public boolean m_7043_() { // isPauseScreen
        return isPauseScreen();
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { // render
        render(graphics, mouseX, mouseY, partialTick);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : widgets) widget.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public void m_280273_(GuiGraphics graphics) { // renderBackground
    }

    public void renderBackground(GuiGraphics graphics) {
        m_280273_(graphics);
    }

    /** Escape (256) closes the screen. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { // keyPressed
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        return false;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : new ArrayList<>(widgets)) {
            if (widget.mouseClicked(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : new ArrayList<>(widgets)) {
            if (widget.mouseReleased(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return false;
    }
}
