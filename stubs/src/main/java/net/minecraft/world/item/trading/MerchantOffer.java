// Stand-in for net.minecraft.world.item.trading.MerchantOffer (written from the mod's calls).
package net.minecraft.world.item.trading;

public class MerchantOffer {
}
