/*
 * Turns a town merchant's culture and current stock into a trade menu, then feeds completed trades
 * back into that stock so the next menu is repriced. build fills the npc's offerGoods and
 * offerBuys lists in step with the offers it returns, one entry per offer, and onTrade reads them
 * back by offer index to decide which good's stock moves and in which direction. Each culture good
 * yields a sell offer priced through factor and a buy offer whose quantity shifts with stock,
 * followed by fixed culture specials that never touch stock. bank is a separate path that
 * exchanges a player's berries for coins.
 */
package xyz.sysaro.roadtolaughtale.life;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import xyz.sysaro.roadtolaughtale.world.SeaTrain;

/**
 * Builds a town's market out of its <b>culture's goods</b>, plus a few special offers
 * per culture. It is a little stock market: trading changes the merchant's stock, and
 * the stock sets the prices of the next menu — scarce goods sell dearer, plentiful ones
 * cheaper.
 */
public final class LifeTrades {

    /**
     * No instances; every member is static.
     */
    private LifeTrades() {}

    /**
     * Special offers per culture: {@code {itemId, count, price}}. Item slots separated
     * by {@code |} list alternative ids for the same offer.
     */
    private static String[][] specials(Culture culture) {
        // build reads each row as id field, count and price; count and price go through
        // Integer.parseInt on every build, so each must be a plain integer string or build throws.
        return switch (culture) {
            case WHOLE_CAKE -> new String[][] {
                    {"minecraft:cake", "1", "3"},
                    {"mineminenomi:candy_block|minecraft:pink_wool", "4", "2"},
                    {"minecraft:pumpkin_pie", "2", "1"}};
            case WANO -> new String[][] {
                    {"mineminenomi:katana", "1", "18"},
                    {"mineminenomi:sake_cup", "1", "1"},
                    {"minecraft:cherry_sapling", "1", "2"}};
            case KINGDOM -> new String[][] {
                    {"minecraft:golden_carrot", "4", "3"},
                    {"minecraft:painting", "1", "2"},
                    {"minecraft:saddle", "1", "8"}};
            case PIRATE_HAVEN -> new String[][] {
                    {"roadtolaughtale:kairoseki_cannonball|minecraft:netherite_scrap", "4", "15"},
                    {"roadtolaughtale:crew_flag|minecraft:black_banner", "1", "10"},
                    {"roadtolaughtale:vivre_card|minecraft:paper", "1", "8"},
                    {"roadtolaughtale:adam_wood|minecraft:ancient_debris", "1", "12"},
                    {"roadtolaughtale:baby_den_den_mushi|mineminenomi:den_den_mushi", "1", "10"},
                    {"mineminenomi:bottle_of_rum|minecraft:honey_bottle", "1", "2"},
                    {"mineminenomi:cutlass|minecraft:iron_sword", "1", "10"},
                    {"minecraft:tnt", "2", "6"}};
            case ALABASTA -> new String[][] {
                    {"mineminenomi:spear", "1", "6"},
                    {"mineminenomi:umbrella", "1", "4"},
                    {"minecraft:sandstone", "16", "1"}};
            case SKYPIEA -> new String[][] {
                    {"mineminenomi:flame_dial", "1", "8"},
                    {"mineminenomi:flash_dial", "1", "7"},
                    {"mineminenomi:milky_dial", "1", "5"},
                    {"mineminenomi:impact_dial", "1", "30"}};
            case EGGHEAD -> new String[][] {
                    {"minecraft:redstone", "16", "2"},
                    {"minecraft:repeater", "2", "3"},
                    {"minecraft:comparator", "1", "5"},
                    {"minecraft:observer", "1", "6"},
                    {"minecraft:sticky_piston", "1", "6"},
                    {"minecraft:redstone_lamp", "4", "3"},
                    {"minecraft:daylight_detector", "1", "4"},
                    {"minecraft:clock", "1", "5"},
                    {"minecraft:spyglass", "1", "5"},
                    {"minecraft:firework_rocket", "16", "4"},
                    {"minecraft:elytra", "1", "64"},
                    {"minecraft:ender_pearl", "2", "8"},
                    {"mineminenomi:flash_dial|minecraft:glowstone", "1", "7"}};
            case ELBAPH -> new String[][] {
                    {"mineminenomi:bottle_of_rum", "1", "3"},
                    {"minecraft:iron_axe", "1", "4"},
                    {"roadtolaughtale:adam_wood", "1", "10"}};
            case WATER_7 -> new String[][] {
                    {"roadtolaughtale:adam_wood", "1", "12"},
                    {"mineminenomi:ultra_cola", "1", "6"}};
            case ZOU -> new String[][] {
                    {"minecraft:honey_bottle", "2", "1"},
                    {"minecraft:golden_apple", "1", "12"}};
            case MARINE_BASE -> new String[][] {
                    {"mineminenomi:flintlock|minecraft:crossbow", "1", "12"},
                    {"mineminenomi:bullet|minecraft:arrow", "16", "3"},
                    {"minecraft:spyglass", "1", "5"}};
            case BLUE_SEA -> new String[][] {
                    {"minecraft:fishing_rod", "1", "2"},
                    {"minecraft:map", "1", "2"},
                    {"minecraft:oak_boat", "1", "3"}};
            case MARY_GEOISE -> new String[][] {
                    {"minecraft:golden_apple", "1", "10"},
                    {"minecraft:diamond", "1", "16"},
                    {"minecraft:quartz_block", "16", "2"}};
            case FISHMAN_ISLAND -> new String[][] {
                    {"roadtolaughtale:bubbly_coral", "2", "2"},
                    {"minecraft:nautilus_shell", "1", "4"},
                    {"minecraft:prismarine_shard", "8", "2"},
                    {"minecraft:heart_of_the_sea", "1", "40"},
                    {"roadtolaughtale:sea_king_scale", "1", "14"},
                    {"roadtolaughtale:vivre_card", "1", "8"},
                    {"minecraft:sponge", "2", "3"},
                    {"minecraft:trident", "1", "48"},
                    {"minecraft:sea_lantern", "4", "3"},
                    {"minecraft:tropical_fish_bucket", "1", "4"},
                    {"minecraft:scute", "1", "6"},
                    {"minecraft:tube_coral_block", "8", "2"},
                    {"minecraft:fire_coral_block", "8", "2"},
                    {"minecraft:sea_pickle", "4", "2"},
                    {"minecraft:turtle_helmet", "1", "20"},
                    {"minecraft:pufferfish", "2", "2"}};
            case SABAODY -> new String[][] {
                    {"roadtolaughtale:baby_den_den_mushi|mineminenomi:den_den_mushi", "1", "10"},
                    {"roadtolaughtale:kairoseki_cannonball|minecraft:netherite_scrap", "4", "15"},
                    {"roadtolaughtale:vivre_card|minecraft:paper", "1", "8"},
                    {"roadtolaughtale:adam_wood|minecraft:ancient_debris", "1", "12"},
                    {"roadtolaughtale:pluton_blueprint|minecraft:writable_book", "1", "50"},
                    {"roadtolaughtale:crew_flag|minecraft:black_banner", "1", "10"},
                    {"minecraft:name_tag", "1", "3"},
                    {"minecraft:glass_bottle", "8", "1"}};
        };
    }

    /** Stock-market price factor: scarce goods cost more, overflow goods go cheaper. */
    private static double factor(int stock) {
        // Bands: stock at or below 2 (negatives included) gives 1.6, 3 to 6 gives 1.25, 7 to 16
        // gives 1.0, and anything above 16 gives 0.8.
        if (stock <= 2) return 1.6;
        if (stock <= 6) return 1.25;
        if (stock <= 16) return 1.0;
        return 0.8;
    }

    /** A stack of coins of the given amount (1..64). */
    public static ItemStack coins(int amount) {
        // Out-of-range amounts are clamped rather than rejected: coins(0) or a negative amount
        // gives 1 coin, coins(80) gives 64.
        return new ItemStack(LifeRegistry.BERRY_COIN.get(), Math.max(1, Math.min(64, amount)));
    }

    /** Builds the full trade menu for this town's folk — only merchants trade. */
    public static MerchantOffers build(TownsfolkEntity npc) {
        MerchantOffers offers = new MerchantOffers();
        // Cleared first so the index lists describe only the menu about to be returned; stale
        // entries would make onTrade credit the wrong good.
        npc.offerGoods.clear();
        npc.offerBuys.clear();
        // The sea train supplies its own menu when it applies to this npc.
        MerchantOffers train = SeaTrain.offers(npc);
        // The train menu comes back with both lists left empty, so onTrade finds every index out
        // of range and does nothing for those trades, not even the thanks line or sound.
        if (train != null) return train;
        Culture culture = npc.culture();
        // Npcs without a culture and non-merchants get an empty menu and empty lists.
        if (culture == null || !npc.kind().isMerchant()) return offers;

        for (Good good : culture.goods()) {
            int stock = npc.stock(good);
            // Selling to the player: the island's wares — dearer when scarce.
            int price = (int) Math.max(1, Math.round(good.price() * factor(stock)));
            MerchantOffer sell = new MerchantOffer(
                    coins(price), ItemStack.f_41583_, good.sellStack(),
                    0, Math.max(1, stock), 0, 0.0f);
            // With stock at or below 0 the offer stays listed with one use but is marked unusable.
            if (stock <= 0) sell.m_45381_(); // sold out
            offers.add(sell);
            // Each add to offers is paired with exactly one add to offerGoods and one to
            // offerBuys, keeping the three aligned by index; adding an offer without both entries
            // would shift every later trade onto the wrong good.
            npc.offerGoods.add(good);
            npc.offerBuys.add(false);

            // Buying from the player: a well-stocked place wants more per coin, a
            // scarce one less. Selling here always boosts future stock.
            int want = stock > 16 ? good.buyCount() * 3 / 2
                    : stock <= 4 ? Math.max(1, good.buyCount() * 3 / 4)
                    : good.buyCount();
            // Example with buyCount 8: stock 20 wants 12 items per coin, stock 3 wants 6, stock 10
            // wants 8; with buyCount 1 and stock 3, 3/4 truncates to 0 and the floor lifts it to
            // 1. Buy offers allow 8 uses per menu whatever the stock.
            MerchantOffer buy = new MerchantOffer(
                    good.buyStack(want), ItemStack.f_41583_, coins(1),
                    0, 8, 0, 0.0f);
            offers.add(buy);
            npc.offerGoods.add(good);
            // true marks a buy offer, so onTrade adds to stock instead of subtracting.
            npc.offerBuys.add(true);
        }

        for (String[] offer : specials(culture)) {
            Item item = Good.item(offer[0]);
            // A skipped special adds no entry to any list, which keeps the lists aligned with the
            // offers.
            if (item == Items.f_42516_) continue; // none of the ids resolved
            int count = Integer.parseInt(offer[1]);
            int price = Integer.parseInt(offer[2]);
            ItemStack cost = coins(price);
            // Prices above 64 split across both cost slots, 64 in the first and the rest in the
            // second: a price of 70 costs 64 plus 6. The second stack is clamped too, so any price
            // above 128 still costs 128.
            ItemStack costB = price > 64 ? coins(price - 64) : ItemStack.f_41583_;
            offers.add(new MerchantOffer(cost, costB, new ItemStack(item, count),
                    0, 3, 0, 0.0f));
            // For a null slot onTrade's null check skips the stock update but still runs the
            // thanks chance and the sound.
            npc.offerGoods.add(null); // specials carry no stock effect
            npc.offerBuys.add(false);
        }
        return offers;
    }

    /**
     * A trade happened: update the stock market. {@code index} maps to the offer's
     * {@link TownsfolkEntity#offerGoods} slot, filled in at build time.
     */
    public static void onTrade(TownsfolkEntity npc, int index) {
        // Rejects indexes outside the lists, which covers every trade on a sea train menu and any
        // index past the last build.
        if (index < 0 || index >= npc.offerGoods.size()) return;
        Good good = npc.offerGoods.get(index);
        if (good != null) {
            // A player selling to the merchant raises stock by 1 and a player buying lowers it by
            // 1, one unit per completed trade regardless of how many items the offer moves.
            int delta = npc.offerBuys.get(index) ? 1 : -1; // selling to them boosts stock
            npc.addStock(good, delta);
        }
        // About a one-in-four chance per trade of a thanks line, picked from three keys ending in
        // 0, 1 or 2 and shown for 40 ticks.
        if (npc.m_217043_().m_188501_() < 0.25f) {
            npc.say(Component.m_237115_("roadtolaughtale.life.merchant.thanks."
                    + npc.m_217043_().m_188503_(3)), 40);
        }
        // The sound plays only when the npc is on a server level.
        if (npc.m_9236_() instanceof ServerLevel sl) {
            sl.m_5594_(null, npc.m_20183_(), SoundEvents.f_11871_,
                    SoundSource.NEUTRAL, 0.4f, 1.6f);
        }
    }

    /**
     * The bank: a customer pays 10,000 berries and gets a stack of coins for it.
     */
    private static final long BANK_AMOUNT = 10_000;
    /**
     * Coins per withdrawal; it passes through coins, so a value above 64 would be clamped to 64.
     */
    public static final int BANK_COINS = 10;

    public static void bank(ServerPlayer player, TownsfolkEntity clerk) {
        // Berries.take does both the check and the deduction; on false nothing is given, and the
        // red message shows the required amount and the current balance with thousands separators,
        // such as 10,000.
        if (!Berries.take(player, BANK_AMOUNT)) {
            player.m_5661_(Component.m_237110_("roadtolaughtale.life.bank.poor",
                    String.format("%,d", BANK_AMOUNT), String.format("%,d", Berries.get(player)))
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        ItemStack coins = coins(BANK_COINS);
        // If the inventory cannot take the coins, the stack is dropped through the player instead.
        if (!player.m_150109_().m_36054_(coins)) player.m_36176_(coins, false);
        player.m_9236_().m_5594_(null, clerk.m_20183_(), SoundEvents.f_11871_,
                SoundSource.NEUTRAL, 0.6f, 1.2f);
        // The balance is read after the take, so the message shows what remains.
        player.m_5661_(Component.m_237110_("roadtolaughtale.life.bank.withdraw",
                BANK_COINS, String.format("%,d", BANK_AMOUNT), String.format("%,d", Berries.get(player)))
                .m_130940_(ChatFormatting.GOLD), true);
        clerk.setAction(3, 30);
    }
}
