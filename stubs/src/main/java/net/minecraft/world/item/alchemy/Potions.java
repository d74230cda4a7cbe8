// Stand-in for net.minecraft.world.item.alchemy.Potions (written from the mod's calls).
package net.minecraft.world.item.alchemy;

public class Potions {
}
