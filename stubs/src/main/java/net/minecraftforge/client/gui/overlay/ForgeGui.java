// Stand-in for net.minecraftforge.client.gui.overlay.ForgeGui (written from the mod's calls).
package net.minecraftforge.client.gui.overlay;

public class ForgeGui {
}
