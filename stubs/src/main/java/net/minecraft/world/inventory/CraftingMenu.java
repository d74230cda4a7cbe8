// Stand-in for net.minecraft.world.inventory.CraftingMenu (written from the mod's calls).
package net.minecraft.world.inventory;

public class CraftingMenu {
}
