package xyz.sysaro.roadtolaughtale.life;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Les denrees que le courtier achete et revend. Les identifiants d'item sont
 * des listes separees par '|' : si l'item de mod n'existe pas, le suivant
 * (vanilla) prend le relais.
 */
public enum Good {
    /**
     * Columns: id, sold items, sold count, price, bought items, bought count. For FISH, the stand
     * receives 4 of the first existing sold item at price 1, and buyCount is 8.
     */
    FISH("fish", "minecraft:cooked_cod",                   4, 1, "minecraft:cod",                         8),
    TIMBER("timber", "minecraft:spruce_log",               8, 1, "minecraft:oak_log",                    16),
    COLA("cola", "mineminenomi:cola|minecraft:honey_bottle",           1, 2, "minecraft:sugar",           16),
    CLOTH("cloth", "minecraft:white_wool",                 6, 1, "minecraft:string",                     12),
    FRUIT("fruit", "mineminenomi:tangerine|minecraft:apple",           4, 1, "minecraft:sweet_berries",   16),
    SAKE("sake", "mineminenomi:sake_bottle|minecraft:honey_bottle",     1, 3, "minecraft:wheat",           16),
    RICE("rice", "minecraft:bread",                        4, 1, "minecraft:wheat",                      12),
    CANDY("candy", "mineminenomi:sponge_cake|minecraft:cookie",        2, 1, "minecraft:sugar",           12),
    MEAT("meat", "mineminenomi:cooked_sea_king_meat|minecraft:cooked_beef",  2, 2, "minecraft:beef",  6),
    CORAL("coral", "mineminenomi:bubbly_coral|minecraft:prismarine_crystals", 2, 2, "minecraft:kelp", 16),
    DIAL("dial", "mineminenomi:breath_dial|minecraft:white_dye",       1, 6, "minecraft:nautilus_shell",  1),
    PEARL("pearl", "minecraft:sea_lantern",                1, 3, "minecraft:prismarine_shard",           8);

    /** Copie des valeurs : {@code values()} alloue un nouveau tableau a chaque appel. */
    public static final Good[] ALL = values();

    private final String id;
    private final String sellIds;
    private final int sellCount;
    private final int price;
    private final String buyIds;
    private final int buyCount;

    Good(String id, String sellIds, int sellCount, int price, String buyIds, int buyCount) {
        this.id = id;
        this.sellIds = sellIds;
        this.sellCount = sellCount;
        this.price = price;
        this.buyIds = buyIds;
        this.buyCount = buyCount;
    }

    public String getId() { return id; }
    public int price() { return price; }

    /** Ce qui entre dans le stand : la denree que le courtier vend. */
    public ItemStack sellStack() {
        return new ItemStack(item(sellIds), sellCount);
    }

    /** Denree remise au joueur a l'achat, bornee a une pile. */
    public ItemStack buyStack(int count) {
        Item item = item(buyIds);
        // The count is clamped between 1 and the item's maximum stack size. For example, 0 gives
        // 1, and 100 on a 64-stack item gives 64.
        return new ItemStack(item, Math.max(1, Math.min(item.m_41459_(), count)));
    }

    public int buyCount() { return buyCount; }

    /** Premier item de la liste qui existe et n'est pas l'air, sinon un repli fixe. */
    public static Item item(String ids) {
        // Entries are tried left to right and trimmed, so spaces around '|' are tolerated.
        for (String id : ids.split("\\|")) {
            ResourceLocation key = ResourceLocation.m_135820_(id.trim());
            if (key == null || !ForgeRegistries.ITEMS.containsKey(key)) continue;
            Item item = ForgeRegistries.ITEMS.getValue(key);
            // Air is rejected too. If no entry qualifies, the fixed item below is returned, so the
            // result is never null.
            if (item != null && item != Items.f_41852_) return item;
        }
        return Items.f_42516_;
    }

    public static Good byId(String id) {
        for (Good good : ALL) if (good.id.equals(id)) return good;
        // An unknown id falls back to FISH rather than returning null.
        return FISH;
    }
}
