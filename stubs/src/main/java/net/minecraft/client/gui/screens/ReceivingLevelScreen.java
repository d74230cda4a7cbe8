// Stand-in for net.minecraft.client.gui.screens.ReceivingLevelScreen (written from the mod's calls).
package net.minecraft.client.gui.screens;

public class ReceivingLevelScreen extends net.minecraft.client.gui.screens.Screen {
}
