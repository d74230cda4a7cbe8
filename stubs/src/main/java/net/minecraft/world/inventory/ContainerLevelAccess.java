// Stand-in for net.minecraft.world.inventory.ContainerLevelAccess (written from the mod's calls).
package net.minecraft.world.inventory;

public class ContainerLevelAccess {
}
