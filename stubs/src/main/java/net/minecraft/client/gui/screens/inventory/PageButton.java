// Stand-in for net.minecraft.client.gui.screens.inventory.PageButton (written from the mod's calls).
package net.minecraft.client.gui.screens.inventory;

public class PageButton extends net.minecraft.client.gui.components.Button {
}
