// Stand-in for net.minecraft.client.gui.screens.ProgressScreen (written from the mod's calls): a loading-progress screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ProgressScreen extends Screen {
    public ProgressScreen(boolean clearScreenAfterStop) {
        super(Component.m_237119_());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
