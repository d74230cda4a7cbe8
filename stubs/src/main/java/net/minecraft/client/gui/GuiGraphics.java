// Stand-in for net.minecraft.client.gui.GuiGraphics (written from the mod's calls): the 2D drawing calls. Nothing is
// drawn; the text that would be drawn is kept in drawnText so the host and tests can see what a screen or HUD showed.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    /** Every string drawn through this object, in order. */
    public final List<String> drawnText = new ArrayList<>();
    private final int width;
    private final int height;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public GuiGraphics() {
        this(427, 240);
    }

    public int m_280182_() { // guiWidth
        return width;
    }

    public int m_280206_() { // guiHeight
        return height;
    }

    public PoseStack m_280168_() { // pose
        return pose;
    }

    public MultiBufferSource.BufferSource m_280091_() { // bufferSource
        return bufferSource;
    }

    public void m_280262_() { // flush
        bufferSource.m_109911_();
    }

    /**
     * Empty body: the color is ignored here, unlike the game's GuiGraphics, which sets the shader
     * color for later drawing.
     */
    public void m_280246_(float r, float g, float b, float a) { // setColor
    }

    /**
     * Draws nothing in this stub, where the game's fill paints a colored rectangle.
     */
    public void m_280509_(int x0, int y0, int x1, int y1, int color) { // fill
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        m_280509_(x0, y0, x1, y1, color);
    }

    public void m_280637_(int x, int y, int w, int h, int color) { // renderOutline
    }

    public void renderOutline(int x, int y, int w, int h, int color) {
        m_280637_(x, y, w, h, color);
    }

    public void m_280398_(ResourceLocation texture, int x, int y, int blitOffset, float u, float v, int w, int h,
            int textureWidth, int textureHeight) { // blit
    }

    public void m_280480_(ItemStack stack, int x, int y) { // renderItem
    }

    private int text(Font font, String text, int x) {
        drawnText.add(text);
        return x + font.m_92895_(text);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { // drawString
        return text(font, text, x);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) { // drawString
        return text(font, text, x);
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) { // drawString
        return text(font, text.getString(), x);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { // drawString
        return text(font, text.getString(), x);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { // drawString
        return text(font, text.toString(), x);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) { // drawCenteredString
        text(font, text.getString(), centerX - font.m_92852_(text) / 2);
    }

    /**
     * Only records each line's text, with none of the tooltip box or placement the game draws.
     */
    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) { // renderComponentTooltip
        for (Component line : lines) text(font, line.getString(), mouseX);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text, x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return m_280430_(font, text, x, y, color);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280614_(font, text, x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280649_(font, text, x, y, color, shadow);
    }
}
