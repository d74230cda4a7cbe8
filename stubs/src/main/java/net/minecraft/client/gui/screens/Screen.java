// Stand-in for net.minecraft.client.gui.screens.Screen (written from the mod's calls).
package net.minecraft.client.gui.screens;

public class Screen {
}
