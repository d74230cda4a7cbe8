// Stand-in for net.minecraftforge.client.gui.overlay.ForgeGui (written from the mod's calls): the HUD the overlays are
// drawn for.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

public class ForgeGui {
    private final Minecraft minecraft;

    public ForgeGui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }
}
