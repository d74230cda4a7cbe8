// Stand-in for net.minecraft.client.gui.screens.inventory.ContainerScreen (written from the mod's calls): a chest-like
// container screen, known by its title.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ContainerScreen extends Screen {
    public ContainerScreen(Component title) {
        super(title);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
