// Stand-in for net.minecraft.world.item.trading.MerchantOffers (written from the mod's calls): a merchant's trades.
package net.minecraft.world.item.trading;

public class MerchantOffers extends java.util.ArrayList<MerchantOffer> {
    public MerchantOffers() { }
}
