// Stand-in for com.mojang.blaze3d.platform.Window (written from the mod's calls): a window size and GUI scale, settable.
package com.mojang.blaze3d.platform;

public class Window {
    private int width = 854;
    private int height = 480;
    private double guiScale = 2;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setGuiScale(double scale) {
        this.guiScale = scale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }

    public int m_85445_() { // getGuiScaledWidth
        return getGuiScaledWidth();
    }

    public int m_85446_() { // getGuiScaledHeight
        return getGuiScaledHeight();
    }
}
