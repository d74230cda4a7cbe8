// Stand-in for net.minecraft.client.gui.screens.ProgressScreen (written from the mod's calls).
package net.minecraft.client.gui.screens;

public class ProgressScreen extends net.minecraft.client.gui.screens.Screen {
}
