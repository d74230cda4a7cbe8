// Stand-in for net.minecraft.world.item.trading.Merchant (written from the mod's calls): something a player trades with.
package net.minecraft.world.item.trading;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Merchant {
    void m_7189_(@Nullable Player player); // setTradingPlayer
    @Nullable Player m_7962_(); // getTradingPlayer
    MerchantOffers m_6616_(); // getOffers
    void m_6255_(MerchantOffers offers); // overrideOffers
    void m_6996_(MerchantOffer offer); // notifyTrade
    void m_7713_(ItemStack stack); // notifyTradeUpdated
    int m_7809_(); // getVillagerXp
    void m_6621_(int xp); // overrideXp
    boolean m_7826_(); // showProgressBar
    SoundEvent m_7596_(); // getNotifyTradeSound
    boolean m_183595_(); // isClientSide

    /** Opens the trading screen: the server player keeps the merchant and its offers as its open trade. */
    default void m_45301_(Player player, Component title, int level) { // openTradingScreen
        if (player instanceof ServerPlayer sp && !m_6616_().isEmpty()) sp.openMerchant(this, title);
    }

    /**
     * Host entry point: the player takes offer {@code index} once, paying from the inventory.
     * Returns false (and changes nothing) when the offer is sold out or cannot be paid.
     */
    default boolean trade(Player player, int index) {
        MerchantOffers offers = m_6616_();
        if (index < 0 || index >= offers.size()) return false;
        MerchantOffer offer = offers.get(index);
        var inv = player.m_150109_();
        if (offer.m_45380_() || !has(inv, offer.m_45352_()) || !has(inv, offer.m_45364_())) return false;
        take(inv, offer.m_45352_());
        take(inv, offer.m_45364_());
        ItemStack result = offer.m_45370_();
        m_6996_(offer);
        if (!inv.m_36054_(result)) player.m_36176_(result, false);
        return true;
    }

    private static boolean has(net.minecraft.world.entity.player.Inventory inv, ItemStack cost) {
        return cost.m_41619_() || inv.m_18947_(cost.m_41720_()) >= cost.m_41613_();
    }

    private static void take(net.minecraft.world.entity.player.Inventory inv, ItemStack cost) {
        if (!cost.m_41619_()) inv.m_36022_(s -> s.m_150930_(cost.m_41720_()), cost.m_41613_(), inv.f_35978_.f_36095_.m_39730_());
    }
}
