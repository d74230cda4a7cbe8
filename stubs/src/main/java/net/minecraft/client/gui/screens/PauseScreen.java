// Stand-in for net.minecraft.client.gui.screens.PauseScreen (written from the mod's calls).
package net.minecraft.client.gui.screens;

public class PauseScreen extends net.minecraft.client.gui.screens.Screen {
}
