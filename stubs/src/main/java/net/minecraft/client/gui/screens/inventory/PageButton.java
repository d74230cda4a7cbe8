// Stand-in for net.minecraft.client.gui.screens.inventory.PageButton (written from the mod's calls): a book's page-turn
// arrow button.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PageButton extends Button {
    private final boolean isForward;

    public PageButton(int x, int y, boolean isForward, Button.OnPress onPress, boolean playTurnSound) {
        super(x, y, 23, 13, Component.m_237119_(), onPress);
        this.isForward = isForward;
    }
}
