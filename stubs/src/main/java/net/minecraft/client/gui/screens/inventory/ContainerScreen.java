// Stand-in for net.minecraft.client.gui.screens.inventory.ContainerScreen (written from the mod's calls).
package net.minecraft.client.gui.screens.inventory;

public class ContainerScreen extends net.minecraft.client.gui.screens.Screen {
}
