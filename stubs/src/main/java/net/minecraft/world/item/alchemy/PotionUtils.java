// Stand-in for net.minecraft.world.item.alchemy.PotionUtils (written from the mod's calls).
package net.minecraft.world.item.alchemy;

public class PotionUtils {
}
