// Stand-in for net.minecraft.world.inventory.PlayerEnderChestContainer (written from the mod's calls).
package net.minecraft.world.inventory;

public class PlayerEnderChestContainer extends net.minecraft.world.SimpleContainer {
}
