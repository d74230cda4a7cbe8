// Stand-in for net.minecraft.world.item.trading.MerchantOffers (written from the mod's calls).
package net.minecraft.world.item.trading;

public class MerchantOffers extends java.util.ArrayList<net.minecraft.world.item.trading.MerchantOffer> {
}
