// Stand-in for net.minecraft.world.item.UseAnim (written from the mod's calls).
package net.minecraft.world.item;

public enum UseAnim {
}
