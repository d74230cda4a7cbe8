// Stand-in for net.minecraft.client.gui.screens.ReceivingLevelScreen (written from the mod's calls): shown while a
// level loads.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ReceivingLevelScreen extends Screen {
    public ReceivingLevelScreen() {
        super(Component.m_237115_("multiplayer.downloadingTerrain"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
