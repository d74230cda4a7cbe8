/*
 * Declares the mod's seven blocks as registry entries, each pairing a registry name with a
 * constructor reference. The fields are static, so all seven are registered when the class is
 * initialized, and the empty init() exists only to force that.
 */
package xyz.sysaro.roadtolaughtale.init;

import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.RegistryObject;

import xyz.sysaro.roadtolaughtale.blocks.BubbleMembraneBlock;
import xyz.sysaro.roadtolaughtale.blocks.CrewFlagBlock;
import xyz.sysaro.roadtolaughtale.blocks.LorePoneglyphBlock;
import xyz.sysaro.roadtolaughtale.blocks.RioPoneglyphBlock;
import xyz.sysaro.roadtolaughtale.blocks.RoadPoneglyphBlock;
import xyz.sysaro.roadtolaughtale.blocks.TravelatorBlock;
import xyz.sysaro.roadtolaughtale.blocks.VisualDenDenBlock;

public final class RTLBlocks {

    /**
     * The constructor reference is passed as a supplier instead of a built block, so the registry
     * decides when each block is constructed. Other data looks blocks up by the name string, so a
     * renamed string must be changed wherever that name is used.
     */
    public static final RegistryObject<Block> ROAD_PONEGLYPH = RTLRegistry.BLOCKS.register("road_poneglyph", RoadPoneglyphBlock::new);
    public static final RegistryObject<Block> LORE_PONEGLYPH = RTLRegistry.BLOCKS.register("lore_poneglyph", LorePoneglyphBlock::new);
    public static final RegistryObject<Block> RIO_PONEGLYPH = RTLRegistry.BLOCKS.register("rio_poneglyph", RioPoneglyphBlock::new);
    public static final RegistryObject<Block> BUBBLE_MEMBRANE = RTLRegistry.BLOCKS.register("bubble_membrane", BubbleMembraneBlock::new);
    public static final RegistryObject<Block> TRAVELATOR = RTLRegistry.BLOCKS.register("travelator", TravelatorBlock::new);
    public static final RegistryObject<Block> VISUAL_DEN_DEN = RTLRegistry.BLOCKS.register("visual_den_den", VisualDenDenBlock::new);
    public static final RegistryObject<Block> CREW_FLAG = RTLRegistry.BLOCKS.register("crew_flag", CrewFlagBlock::new);

    private RTLBlocks() {
    }

    /**
     * Calling this static method makes the JVM initialize the class, which runs the registrations
     * above; it does nothing else.
     */
    public static void init() {
    }
}
