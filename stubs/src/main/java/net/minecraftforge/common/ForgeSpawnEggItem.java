// Stand-in for net.minecraftforge.common.ForgeSpawnEggItem (written from the mod's calls).
package net.minecraftforge.common;

public class ForgeSpawnEggItem extends net.minecraft.world.item.Item {
}
