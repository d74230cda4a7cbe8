/*
 * Registers the mod's single creative tab and fills it with the mod's items in a fixed order. The
 * tab is assembled inside the registration supplier, and every RTLItems lookup sits inside a
 * lambda. Those lookups therefore run when the game calls the lambdas, not when this class loads.
 * Two loops add one rubbing per road poneglyph and one deed per ship type, so new roads or ship
 * types show up without editing this list.
 */
package xyz.sysaro.roadtolaughtale.init;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;

import xyz.sysaro.roadtolaughtale.ship.ShipType;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;

public final class RTLCreativeTabs {

    /**
     * The stack supplier builds a new ItemStack of ROAD_LOG_POSE each time it is called, and it
     * resolves the item only at that point.
     */
    public static final RegistryObject<CreativeModeTab> MAIN = RTLRegistry.CREATIVE_TABS.register("main",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.roadtolaughtale.main"))
                    .m_257737_(() -> new ItemStack(RTLItems.ROAD_LOG_POSE.get()))
                    .m_257501_((params, output) -> {
                        // Story progression items
                        output.m_246326_(RTLItems.TRACING_PAPER.get());
                        output.m_246326_(RTLItems.LORE_RUBBING.get());
                        output.m_246326_(RTLItems.ETERNAL_POSE.get());
                        output.m_246326_(RTLItems.HISTORIANS_JOURNAL.get());
                        output.m_246326_(RTLItems.LOG_POSE.get());
                        // One rubbing is added per entry in RoadPoneglyph.ALL, in that list's
                        // order, so RTLItems.roadRubbing must return an entry for every road.
                        for (RoadPoneglyph road : RoadPoneglyph.ALL) {
                            output.m_246326_(RTLItems.roadRubbing(road).get());
                        }
                        // Entries appear in the order they are accepted, which places the road
                        // rubbings between the basic log pose and the road log pose.
                        output.m_246326_(RTLItems.ROAD_LOG_POSE.get());
                        // Legendary loot
                        output.m_246326_(RTLItems.ROGERS_COIN.get());
                        output.m_246326_(RTLItems.ANCIENT_GOBLET.get());
                        output.m_246326_(RTLItems.KINGS_CROWN.get());
                        output.m_246326_(RTLItems.ONE_PIECE.get());
                        output.m_246326_(RTLItems.ROGER_SWORD.get());
                        output.m_246326_(RTLItems.STRAW_HAT.get());
                        output.m_246326_(RTLItems.PIRATE_KING_COAT.get());
                        output.m_246326_(RTLItems.VIVRE_CARD.get());
                        output.m_246326_(RTLItems.IMPACT_DIAL.get());
                        output.m_246326_(RTLItems.BREATH_DIAL.get());
                        output.m_246326_(RTLItems.PLUTON_BLUEPRINT.get());
                        output.m_246326_(RTLItems.POSEIDON_HORN.get());
                        output.m_246326_(RTLItems.URANUS_CORE.get());
                        output.m_246326_(RTLItems.SEA_KING_SCALE.get());
                        output.m_246326_(RTLItems.SEA_KING_SPAWN_EGG.get());
                        // Block items
                        output.m_246326_(RTLItems.ROAD_PONEGLYPH_ITEM.get());
                        output.m_246326_(RTLItems.LORE_PONEGLYPH_ITEM.get());
                        output.m_246326_(RTLItems.RIO_PONEGLYPH_ITEM.get());
                        output.m_246326_(RTLItems.BUBBLE_MEMBRANE_ITEM.get());
                        output.m_246326_(RTLItems.BABY_DEN_DEN_MUSHI.get());
                        output.m_246326_(RTLItems.VISUAL_DEN_DEN_ITEM.get());
                        output.m_246326_(RTLItems.CREW_FLAG_ITEM.get());
                        output.m_246326_(RTLItems.BUBBLY_CORAL.get());
                        output.m_246326_(RTLItems.FRANKY_SPAWN_EGG.get());
                        // ShipType.values() runs in declaration order, and each deed comes from
                        // SHIP_DEEDS.get(type). If the map lacks a key, get returns null and the
                        // chained .get() throws a NullPointerException, so the map needs a deed
                        // for every ship type.
                        for (ShipType type : ShipType.values()) {
                            output.m_246326_(RTLItems.SHIP_DEEDS.get(type).get());
                        }
                        output.m_246326_(RTLItems.CANNONBALL.get());
                        output.m_246326_(RTLItems.KAIROSEKI_CANNONBALL.get());
                        output.m_246326_(RTLItems.ADAM_WOOD.get());
                        output.m_246326_(RTLItems.SEA_TRAIN_TICKET.get());
                        output.m_246326_(RTLItems.CP9_AGENT_SPAWN_EGG.get());
                    })
                    .m_257652_());

    private RTLCreativeTabs() {
    }

    public static void init() {
    }
}
