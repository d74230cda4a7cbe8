// Stand-in for net.minecraft.world.item.trading.Merchant (written from the mod's calls).
package net.minecraft.world.item.trading;

public interface Merchant {
}
