// Stand-in for net.minecraft.world.inventory.MenuType (written from the mod's calls).
package net.minecraft.world.inventory;

public class MenuType<T> {
}
