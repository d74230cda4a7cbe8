// Stand-in for net.minecraftforge.client.gui.overlay.VanillaGuiOverlay (written from the mod's calls).
package net.minecraftforge.client.gui.overlay;

public enum VanillaGuiOverlay {
}
