// Stand-in for net.minecraft.world.inventory.ChestMenu (written from the mod's calls).
package net.minecraft.world.inventory;

public class ChestMenu {
}
