// Stand-in for net.minecraft.world.entity.player.Inventory (written from the mod's calls).
package net.minecraft.world.entity.player;

public class Inventory implements net.minecraft.world.Container {
}
