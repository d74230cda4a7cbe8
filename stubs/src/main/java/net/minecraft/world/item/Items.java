// Stand-in for net.minecraft.world.item.Items (written from the mod's calls): the vanilla items the mod names,
// each registered as "minecraft:<id>" (block items look their block up by the same id), plus the vanilla ids
// the mod looks up by name (trades, requests, orders).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;

/**
 * Registers a fixed set of vanilla items under minecraft ids as the class loads and fills a few
 * item tags, while vanilla registers every item.
 */
public class Items {
    public static final Item f_41852_ = item("air", new Item.Properties()); // AIR
    public static final Item f_41837_ = block("oak_log"); // OAK_LOG
    public static final Item f_41856_ = block("sandstone"); // SANDSTONE
    public static final Item f_41868_ = block("sea_pickle"); // SEA_PICKLE
    public static final Item f_41870_ = block("white_wool"); // WHITE_WOOL
    public static final Item f_41874_ = block("yellow_wool"); // YELLOW_WOOL
    public static final Item f_41904_ = block("glass"); // GLASS
    public static final Item f_41905_ = block("stone"); // STONE
    public static final Item f_41909_ = block("sugar_cane"); // SUGAR_CANE
    public static final Item f_41910_ = block("kelp"); // KELP
    public static final Item f_41912_ = block("gold_block"); // GOLD_BLOCK
    public static final Item f_41913_ = block("iron_block"); // IRON_BLOCK
    public static final Item f_41937_ = block("red_wool"); // RED_WOOL
    public static final Item f_41938_ = block("black_wool"); // BLACK_WOOL
    public static final Item f_41959_ = block("diamond_block"); // DIAMOND_BLOCK
    public static final Item f_41995_ = block("bricks"); // BRICKS
    public static final Item f_42110_ = block("emerald_block"); // EMERALD_BLOCK
    public static final Item f_42127_ = block("barrier"); // BARRIER
    public static final Item f_42251_ = block("sea_lantern"); // SEA_LANTERN
    public static final Item f_42287_ = block("bubble_coral"); // BUBBLE_CORAL
    public static final Item f_42313_ = block("red_concrete"); // RED_CONCRETE
    public static final Item f_42647_ = block("oak_planks"); // OAK_PLANKS
    public static final Item f_42678_ = block("skeleton_skull"); // SKELETON_SKULL
    public static final Item f_42680_ = block("player_head"); // PLAYER_HEAD
    public static final Item f_42402_ = item("feather"); // FEATHER
    public static final Item f_42403_ = item("gunpowder"); // GUNPOWDER
    public static final Item f_42406_ = food("bread"); // BREAD
    public static final Item f_42409_ = item("flint_and_steel", new Item.Properties().m_41503_(64)); // FLINT_AND_STEEL
    public static final Item f_42413_ = item("coal"); // COAL
    public static final Item f_42415_ = item("diamond"); // DIAMOND
    public static final Item f_42416_ = item("iron_ingot"); // IRON_INGOT
    public static final Item f_42417_ = item("gold_ingot"); // GOLD_INGOT
    public static final Item f_42446_ = item("bucket", new Item.Properties().m_41487_(16)); // BUCKET
    public static final Item f_42447_ = item("water_bucket", new Item.Properties().m_41495_(f_42446_).m_41487_(1)); // WATER_BUCKET
    public static final Item f_42452_ = item("snowball", new Item.Properties().m_41487_(16)); // SNOWBALL
    public static final Item f_42454_ = item("leather"); // LEATHER
    public static final Item f_42455_ = item("milk_bucket", new Item.Properties().m_41495_(f_42446_).m_41487_(1)); // MILK_BUCKET
    public static final Item f_42501_ = item("sugar"); // SUGAR
    public static final Item f_42516_ = item("paper"); // PAPER
    public static final Item f_42517_ = item("book"); // BOOK
    public static final Item f_42518_ = item("slime_ball"); // SLIME_BALL
    public static final Item f_42526_ = food("cod"); // COD
    public static final Item f_42527_ = food("salmon"); // SALMON
    public static final Item f_42530_ = food("cooked_cod"); // COOKED_COD
    public static final Item f_42531_ = food("cooked_salmon"); // COOKED_SALMON
    public static final Item f_42532_ = item("ink_sac"); // INK_SAC
    public static final Item f_42572_ = food("cookie"); // COOKIE
    public static final Item f_42580_ = food("cooked_beef"); // COOKED_BEEF
    public static final Item f_42590_ = item("glass_bottle"); // GLASS_BOTTLE
    public static final Item f_42613_ = item("fire_charge"); // FIRE_CHARGE
    public static final Item f_42616_ = item("emerald"); // EMERALD
    public static final Item f_42655_ = item("lead"); // LEAD
    public static final Item f_42674_ = food("baked_potato"); // BAKED_POTATO
    public static final Item f_42688_ = item("firework_rocket"); // FIREWORK_ROCKET
    public static final Item f_42696_ = item("prismarine_crystals"); // PRISMARINE_CRYSTALS
    public static final Item f_42715_ = item("nautilus_shell"); // NAUTILUS_SHELL
    public static final Item f_42740_ = item("shield", new Item.Properties().m_41503_(336)); // SHIELD
    public static final Item f_42749_ = item("iron_nugget"); // IRON_NUGGET

    static {
        // Vanilla ids the mod only names as strings.
        for (String id : new String[]{"beef", "wheat", "string", "redstone", "prismarine_shard", "glowstone_dust",
                "sweet_berries", "quartz", "egg", "copper_ingot", "pufferfish", "apple", "melon_slice", "honey_bottle",
                "honeycomb", "heart_of_the_sea", "name_tag", "map", "painting", "scute", "amethyst_shard", "ender_pearl", "compass",
                "gold_nugget", "charcoal", "writable_book"}) {
            // Default properties here leave vanilla foods such as apple, beef and melon slice
            // inedible, and let eggs, ender pearls and honey bottles stack to 64 instead of 16.
            item(id);
        }
        for (String id : new String[]{"pumpkin_pie", "golden_apple", "golden_carrot"}) food(id);
        for (String id : new String[]{"spyglass", "saddle", "trident", "elytra", "clock", "fishing_rod", "iron_axe",
                "turtle_helmet", "oak_boat", "tropical_fish_bucket"}) {
            // A stack size of one is all these get: vanilla gives the trident, elytra, fishing
            // rod, iron axe and turtle helmet durability, and lets clocks stack to 64.
            item(id, new Item.Properties().m_41487_(1));
        }
        for (String id : new String[]{"spruce_log", "spruce_planks", "sponge", "tnt", "sticky_piston", "observer",
                "redstone_lamp", "quartz_block", "tube_coral_block", "fire_coral_block", "cherry_sapling", "cactus",
                "melon", "cake", "repeater", "comparator", "daylight_detector", "smooth_stone", "polished_blackstone",
                "white_concrete", "yellow_concrete", "orange_concrete", "lime_concrete", "magenta_concrete",
                "cyan_concrete", "white_terracotta", "cyan_terracotta", "light_blue_stained_glass", "poppy", "barrel",
                "hay_block", "chest", "candle"}) {
            // Every block item stacks to 64 here, cake included, which stacks to 1 in vanilla.
            block(id);
        }
        ItemTags.f_13168_.add(f_42647_, byId("spruce_planks"));
        ItemTags.f_13182_.add(f_41837_, byId("spruce_log"));
        ItemTags.f_13155_.add(byId("oak_boat"));
        ItemTags.f_13156_.add(f_42526_, f_42527_, f_42530_, f_42531_, byId("pufferfish"));
    }

    private static Item byId(String id) { return BuiltInRegistries.ITEM.get(new ResourceLocation("minecraft", id)); }
    private static Item item(String id) { return item(id, new Item.Properties()); }
    /**
     * All foods share one behaviour from the Item stub, not the separate nutrition values vanilla
     * gives each.
     */
    private static Item food(String id) { return item(id, new Item.Properties().edible()); }
    private static Item block(String id) {
        ResourceLocation rl = new ResourceLocation("minecraft", id);
        return BuiltInRegistries.ITEM.register(rl, new BlockItem(rl, new Item.Properties()));
    }

    private static Item item(String id, Item.Properties properties) {
        return BuiltInRegistries.ITEM.register(new ResourceLocation("minecraft", id), new Item(properties));
    }
}
