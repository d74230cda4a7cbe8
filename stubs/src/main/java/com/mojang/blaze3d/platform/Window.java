// Stand-in for com.mojang.blaze3d.platform.Window (written from the mod's calls): a window size and GUI scale, settable.
package com.mojang.blaze3d.platform;

public class Window {
    /**
     * The size is fixed here, unlike the game's window, so the scaled size is always 427 by 240.
     */
    private int width = 854;
    private int height = 480;
    private double guiScale = 2;

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}
