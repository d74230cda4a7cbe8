// Stand-in for net.minecraft.world.entity.item.ItemEntity (written from the mod's calls).
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
}
