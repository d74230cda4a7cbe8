/*
 * Registers the mod's items on RTLRegistry.ITEMS as RegistryObjects whose suppliers build the
 * items later, when the item registry is filled. Static initializers run in textual order when the
 * class loads, which the empty init() forces. Two EnumMaps are filled in static blocks: one
 * rubbing item per RoadPoneglyph in ALL, and one deed per ShipType. Registry names are built from
 * each constant's id. Block items and spawn eggs defer their block or entity lookups into their
 * suppliers.
 */
package xyz.sysaro.roadtolaughtale.init;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.RegistryObject;

import xyz.sysaro.roadtolaughtale.items.BabyDenDenMushiItem;
import xyz.sysaro.roadtolaughtale.items.BreathDialItem;
import xyz.sysaro.roadtolaughtale.items.BubblyCoralItem;
import xyz.sysaro.roadtolaughtale.items.EternalPoseItem;
import xyz.sysaro.roadtolaughtale.items.HistoriansJournalItem;
import xyz.sysaro.roadtolaughtale.items.ImpactDialItem;
import xyz.sysaro.roadtolaughtale.items.KairosekiCannonballItem;
import xyz.sysaro.roadtolaughtale.items.LogPoseItem;
import xyz.sysaro.roadtolaughtale.items.LoreRubbingItem;
import xyz.sysaro.roadtolaughtale.items.OnePieceItem;
import xyz.sysaro.roadtolaughtale.items.PirateKingCoatItem;
import xyz.sysaro.roadtolaughtale.items.PlutonBlueprintItem;
import xyz.sysaro.roadtolaughtale.items.PoseidonHornItem;
import xyz.sysaro.roadtolaughtale.items.RoadLogPoseItem;
import xyz.sysaro.roadtolaughtale.items.RoadRubbingItem;
import xyz.sysaro.roadtolaughtale.items.RogerSwordItem;
import xyz.sysaro.roadtolaughtale.items.SeaTrainTicketItem;
import xyz.sysaro.roadtolaughtale.items.StrawHatItem;
import xyz.sysaro.roadtolaughtale.items.TreasureItem;
import xyz.sysaro.roadtolaughtale.items.UranusCoreItem;
import xyz.sysaro.roadtolaughtale.items.VivreCardItem;
import xyz.sysaro.roadtolaughtale.ship.ShipDeedItem;
import xyz.sysaro.roadtolaughtale.ship.ShipMaterialItem;
import xyz.sysaro.roadtolaughtale.ship.ShipType;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;

/**
 * Central item registry.
 */
public final class RTLItems {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private RTLItems() {}

    /**
     * A plain Item with no subclass, limited to stacks of 16.
     */
    public static final RegistryObject<Item> TRACING_PAPER = RTLRegistry.ITEMS.register("tracing_paper",
            () -> new Item(new Item.Properties().m_41487_(16)));

    /**
     * The constructor reference is the supplier, so LoreRubbingItem is built only when the
     * registry asks for it.
     */
    public static final RegistryObject<Item> LORE_RUBBING = RTLRegistry.ITEMS.register("lore_rubbing", LoreRubbingItem::new);

    /** One rubbing per {@link RoadPoneglyph}, keyed by its stone. */
    public static final Map<RoadPoneglyph, RegistryObject<Item>> ROAD_RUBBINGS = new EnumMap<>(RoadPoneglyph.class);

    static {
        // Iterates RoadPoneglyph.ALL rather than values(), so only constants in ALL get a rubbing.
        // The registry name is "rubbing_" plus the stone's id.
        for (RoadPoneglyph road : RoadPoneglyph.ALL) {
            // The enhanced-for variable is effectively final per iteration, so each lambda
            // captures its own stone. The map holds RegistryObjects whose get() is valid only
            // after registration.
            ROAD_RUBBINGS.put(road, RTLRegistry.ITEMS.register("rubbing_" + road.getId(), () -> new RoadRubbingItem(road)));
        }
    }

    /**
     * Registered through the no-argument constructor; the item class defines its behaviour.
     */
    public static final RegistryObject<Item> ETERNAL_POSE = RTLRegistry.ITEMS.register("eternal_pose", EternalPoseItem::new);

    public static final RegistryObject<Item> HISTORIANS_JOURNAL = RTLRegistry.ITEMS.register("historians_journal", HistoriansJournalItem::new);

    public static final RegistryObject<Item> LOG_POSE = RTLRegistry.ITEMS.register("log_pose", LogPoseItem::new);

    public static final RegistryObject<Item> ROAD_LOG_POSE = RTLRegistry.ITEMS.register("road_log_pose", RoadLogPoseItem::new);

    // --- Treasures -------------------------------------------------------------------------------
    public static final RegistryObject<Item> ROGERS_COIN = RTLRegistry.ITEMS.register("rogers_coin",
            () -> new TreasureItem("rogers_coin", 25000, Rarity.UNCOMMON));
    public static final RegistryObject<Item> ANCIENT_GOBLET = RTLRegistry.ITEMS.register("ancient_goblet",
            () -> new TreasureItem("ancient_goblet", 60000, Rarity.RARE));
    public static final RegistryObject<Item> KINGS_CROWN = RTLRegistry.ITEMS.register("kings_crown",
            () -> new TreasureItem("kings_crown", 250000, Rarity.EPIC));

    public static final RegistryObject<Item> ONE_PIECE = RTLRegistry.ITEMS.register("one_piece", OnePieceItem::new);

    public static final RegistryObject<Item> ROGER_SWORD = RTLRegistry.ITEMS.register("roger_sword", RogerSwordItem::new);

    public static final RegistryObject<Item> STRAW_HAT = RTLRegistry.ITEMS.register("straw_hat", StrawHatItem::new);

    public static final RegistryObject<Item> PIRATE_KING_COAT = RTLRegistry.ITEMS.register("pirate_king_coat", PirateKingCoatItem::new);

    public static final RegistryObject<Item> VIVRE_CARD = RTLRegistry.ITEMS.register("vivre_card", VivreCardItem::new);

    public static final RegistryObject<Item> KAIROSEKI_CANNONBALL = RTLRegistry.ITEMS.register("kairoseki_cannonball", KairosekiCannonballItem::new);

    public static final RegistryObject<Item> IMPACT_DIAL = RTLRegistry.ITEMS.register("impact_dial", ImpactDialItem::new);
    public static final RegistryObject<Item> BREATH_DIAL = RTLRegistry.ITEMS.register("breath_dial", BreathDialItem::new);
    public static final RegistryObject<Item> PLUTON_BLUEPRINT = RTLRegistry.ITEMS.register("pluton_blueprint", PlutonBlueprintItem::new);

    public static final RegistryObject<Item> POSEIDON_HORN = RTLRegistry.ITEMS.register("poseidon_horn", PoseidonHornItem::new);

    public static final RegistryObject<Item> URANUS_CORE = RTLRegistry.ITEMS.register("uranus_core", UranusCoreItem::new);

    /**
     * A plain Item marked uncommon, with no class of its own.
     */
    public static final RegistryObject<Item> SEA_KING_SCALE = RTLRegistry.ITEMS.register("sea_king_scale",
            () -> new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    /** Sea-King spawn egg. */
    public static final RegistryObject<Item> SEA_KING_SPAWN_EGG = RTLRegistry.ITEMS.register("sea_king_spawn_egg",
            () -> new ForgeSpawnEggItem(RTLEntities.SEA_KING, 0x1B4D3E, 0x4CE0B3, new Item.Properties()));

    // --- Block items ------------------------------------------------------------------------------
    public static final RegistryObject<Item> ROAD_PONEGLYPH_ITEM = RTLRegistry.ITEMS.register("road_poneglyph",
            () -> new BlockItem(RTLBlocks.ROAD_PONEGLYPH.get(), new Item.Properties().m_41497_(Rarity.RARE)));
    /**
     * Block item with default properties; it shares its registry name with the block.
     */
    public static final RegistryObject<Item> LORE_PONEGLYPH_ITEM = RTLRegistry.ITEMS.register("lore_poneglyph",
            () -> new BlockItem(RTLBlocks.LORE_PONEGLYPH.get(), new Item.Properties()));
    /**
     * Marked epic, above the rare road poneglyph item.
     */
    public static final RegistryObject<Item> RIO_PONEGLYPH_ITEM = RTLRegistry.ITEMS.register("rio_poneglyph",
            () -> new BlockItem(RTLBlocks.RIO_PONEGLYPH.get(), new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * Built by its own item class through the no-argument constructor.
     */
    public static final RegistryObject<Item> BABY_DEN_DEN_MUSHI = RTLRegistry.ITEMS.register("baby_den_den_mushi", BabyDenDenMushiItem::new);

    public static final RegistryObject<Item> BUBBLY_CORAL = RTLRegistry.ITEMS.register("bubbly_coral", BubblyCoralItem::new);

    /**
     * The block lookup is deferred inside the supplier, like the other block items.
     */
    public static final RegistryObject<Item> BUBBLE_MEMBRANE_ITEM = RTLRegistry.ITEMS.register("bubble_membrane",
            () -> new BlockItem(RTLBlocks.BUBBLE_MEMBRANE.get(), new Item.Properties()));

    /**
     * Marked uncommon; the block is fetched lazily inside the supplier.
     */
    public static final RegistryObject<Item> VISUAL_DEN_DEN_ITEM = RTLRegistry.ITEMS.register("visual_den_den",
            () -> new BlockItem(RTLBlocks.VISUAL_DEN_DEN.get(), new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    /**
     * Uses default properties and the same deferred block lookup.
     */
    public static final RegistryObject<Item> TRAVELATOR_ITEM = RTLRegistry.ITEMS.register("travelator",
            () -> new BlockItem(RTLBlocks.TRAVELATOR.get(), new Item.Properties()));

    /**
     * Marked rare; the block is resolved only when the supplier runs.
     */
    public static final RegistryObject<Item> CREW_FLAG_ITEM = RTLRegistry.ITEMS.register("crew_flag",
            () -> new BlockItem(RTLBlocks.CREW_FLAG.get(), new Item.Properties().m_41497_(Rarity.RARE)));

    // --- Ship deeds: one per ShipType ---------------------------------------------------------------
    public static final Map<ShipType, RegistryObject<Item>> SHIP_DEEDS = new EnumMap<>(ShipType.class);

    static {
        // Runs after SHIP_DEEDS is initialized because it comes later in the text. Every ShipType
        // constant gets a deed named "ship_deed_" plus its id, and the captured type tells
        // ShipDeedItem which ship it stands for.
        for (ShipType type : ShipType.values()) {
            SHIP_DEEDS.put(type,
                    RTLRegistry.ITEMS.register("ship_deed_" + type.getId(), () -> new ShipDeedItem(type)));
        }
    }

    // --- Ship materials -----------------------------------------------------------------------------
    public static final RegistryObject<Item> CANNONBALL = RTLRegistry.ITEMS.register("cannonball",
            () -> new ShipMaterialItem(new Item.Properties().m_41487_(64), "item.roadtolaughtale.cannonball.tooltip"));
    /**
     * Stacks to 16, has epic rarity and is fire resistant, with its own tooltip translation key.
     */
    public static final RegistryObject<Item> ADAM_WOOD = RTLRegistry.ITEMS.register("adam_wood",
            () -> new ShipMaterialItem(
                    new Item.Properties().m_41487_(16).m_41497_(Rarity.EPIC).m_41486_(),
                    "item.roadtolaughtale.adam_wood.tooltip"));

    /**
     * Built through SeaTrainTicketItem's no-argument constructor.
     */
    public static final RegistryObject<Item> SEA_TRAIN_TICKET = RTLRegistry.ITEMS.register("sea_train_ticket",
            SeaTrainTicketItem::new);

    // --- Spawn eggs ----------------------------------------------------------------------------
    public static final RegistryObject<Item> CP9_AGENT_SPAWN_EGG = RTLRegistry.ITEMS.register("cp9_agent_spawn_egg",
            () -> new ForgeSpawnEggItem(RTLEntities.CP9_AGENT, 0x1B1B22, 0xE9E4D6, new Item.Properties()));

    /**
     * Same lazy entity supplier as the other eggs, with its own pair of hex colours.
     */
    public static final RegistryObject<Item> FRANKY_SPAWN_EGG = RTLRegistry.ITEMS.register("franky_spawn_egg",
            () -> new ForgeSpawnEggItem(RTLEntities.FRANKY, 0x3D8FE6, 0xD8475F, new Item.Properties()));

    /** The rubbing item registered for {@code road}. */
    public static RegistryObject<Item> roadRubbing(RoadPoneglyph road) {
        // EnumMap.get returns null for any stone that was not in RoadPoneglyph.ALL when the map
        // was filled, so callers get null there rather than an exception.
        return ROAD_RUBBINGS.get(road);
    }

    /** Call from the mod constructor to force-class-load this. */
    public static void init() {}
}
