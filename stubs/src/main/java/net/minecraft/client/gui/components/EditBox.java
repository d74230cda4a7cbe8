// Stand-in for net.minecraft.client.gui.components.EditBox (written from the mod's calls).
package net.minecraft.client.gui.components;

public class EditBox {
}
