// Stand-in for net.minecraft.world.level.block.Blocks (written from the mod's calls): the vanilla blocks the mod
// names, each a distinct block of its Minecraft class with its id, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

public class Blocks {
    private static Block reg(String id, Block block) {
        return BuiltInRegistries.BLOCK.register(new ResourceLocation("minecraft", id), block);
    }
    /** Tool-mined block: hardness, blast resistance, sound. */
    private static BlockBehaviour.Properties hard(float hardness, float resistance, SoundType sound) {
        return BlockBehaviour.Properties.of().strength(hardness, resistance).sound(sound).requiresCorrectToolForDrops();
    }
    /** Hand-mined block. */
    private static BlockBehaviour.Properties soft(float hardness, SoundType sound) {
        return BlockBehaviour.Properties.of().strength(hardness, hardness).sound(sound);
    }
    /** Plants, flowers, torches: no collision, break at once. */
    private static BlockBehaviour.Properties plant() {
        return BlockBehaviour.Properties.of().noCollission().instabreak().sound(SoundType.GRASS);
    }
    private static BlockBehaviour.Properties air() { return BlockBehaviour.Properties.of().air(); }
    private static BlockBehaviour.Properties liquid(float resistance) { return BlockBehaviour.Properties.of().liquid().strength(resistance); }

    public static final Block f_49990_ = reg("water", new LiquidBlock(Fluids.WATER, liquid(100f))); // WATER
    public static final Block f_49991_ = reg("lava", new LiquidBlock(Fluids.LAVA, liquid(100f).lightLevel(s -> 15))); // LAVA
    public static final Block f_49992_ = reg("sand", new Block(soft(0.5f, SoundType.SAND))); // SAND
    public static final Block f_49993_ = reg("red_sand", new Block(soft(0.5f, SoundType.SAND))); // RED_SAND
    /**
     * The real gravel has hardness 0.6. This stub gives it 0.5.
     */
    public static final Block f_49994_ = reg("gravel", new Block(soft(0.5f, SoundType.GRAVEL))); // GRAVEL
    public static final Block f_49997_ = reg("coal_ore", new Block(hard(3f, 3f, SoundType.STONE))); // COAL_ORE
    public static final Block f_49999_ = reg("oak_log", new RotatedPillarBlock(soft(2f, SoundType.WOOD))); // OAK_LOG
    public static final Block f_50000_ = reg("spruce_log", new RotatedPillarBlock(soft(2f, SoundType.WOOD))); // SPRUCE_LOG
    public static final Block f_50001_ = reg("birch_log", new RotatedPillarBlock(soft(2f, SoundType.WOOD))); // BIRCH_LOG
    public static final Block f_50002_ = reg("jungle_log", new RotatedPillarBlock(soft(2f, SoundType.WOOD))); // JUNGLE_LOG
    public static final Block f_50004_ = reg("dark_oak_log", new RotatedPillarBlock(soft(2f, SoundType.WOOD))); // DARK_OAK_LOG
    public static final Block f_50005_ = reg("stripped_spruce_log", new RotatedPillarBlock(soft(2f, SoundType.WOOD))); // STRIPPED_SPRUCE_LOG
    public static final Block f_50007_ = reg("stripped_jungle_log", new RotatedPillarBlock(soft(2f, SoundType.WOOD))); // STRIPPED_JUNGLE_LOG
    public static final Block f_50009_ = reg("stripped_dark_oak_log", new RotatedPillarBlock(soft(2f, SoundType.WOOD))); // STRIPPED_DARK_OAK_LOG
    public static final Block f_50010_ = reg("stripped_oak_log", new RotatedPillarBlock(soft(2f, SoundType.WOOD))); // STRIPPED_OAK_LOG
    public static final Block f_50012_ = reg("spruce_wood", new RotatedPillarBlock(soft(2f, SoundType.WOOD))); // SPRUCE_WOOD
    public static final Block f_50014_ = reg("jungle_wood", new RotatedPillarBlock(soft(2f, SoundType.WOOD))); // JUNGLE_WOOD
    public static final Block f_50016_ = reg("air", new Block(air())); // AIR
    public static final Block f_50017_ = reg("light_blue_bed", new BedBlock(soft(0.2f, SoundType.WOOD).noOcclusion())); // LIGHT_BLUE_BED
    public static final Block f_50018_ = reg("yellow_bed", new BedBlock(soft(0.2f, SoundType.WOOD).noOcclusion())); // YELLOW_BED
    public static final Block f_50023_ = reg("cyan_bed", new BedBlock(soft(0.2f, SoundType.WOOD).noOcclusion())); // CYAN_BED
    public static final Block f_50024_ = reg("purple_bed", new BedBlock(soft(0.2f, SoundType.WOOD).noOcclusion())); // PURPLE_BED
    public static final Block f_50025_ = reg("blue_bed", new BedBlock(soft(0.2f, SoundType.WOOD).noOcclusion())); // BLUE_BED
    public static final Block f_50027_ = reg("green_bed", new BedBlock(soft(0.2f, SoundType.WOOD).noOcclusion())); // GREEN_BED
    public static final Block f_50028_ = reg("red_bed", new BedBlock(soft(0.2f, SoundType.WOOD).noOcclusion())); // RED_BED
    /**
     * The real cobweb has no collision box and drops only with the correct tool. This stub gives
     * it a normal collision box and lets it drop when broken by hand.
     */
    public static final Block f_50033_ = reg("cobweb", new Block(soft(4f, SoundType.STONE).noOcclusion()) { @Override public boolean blocksMotionWhenSolid() { return false; } }); // COBWEB
    public static final Block f_50034_ = reg("grass", new BushBlock(plant().replaceable())); // GRASS
    public static final Block f_50035_ = reg("fern", new BushBlock(plant().replaceable())); // FERN
    public static final Block f_50036_ = reg("dead_bush", new BushBlock(plant().replaceable())); // DEAD_BUSH
    public static final Block f_50041_ = reg("white_wool", new Block(soft(0.8f, SoundType.WOOL))); // WHITE_WOOL
    public static final Block f_50042_ = reg("orange_wool", new Block(soft(0.8f, SoundType.WOOL))); // ORANGE_WOOL
    public static final Block f_50043_ = reg("dark_oak_wood", new RotatedPillarBlock(soft(2f, SoundType.WOOD))); // DARK_OAK_WOOD
    public static final Block f_50044_ = reg("stripped_oak_wood", new RotatedPillarBlock(soft(2f, SoundType.WOOD))); // STRIPPED_OAK_WOOD
    public static final Block f_50050_ = reg("oak_leaves", new LeavesBlock(soft(0.2f, SoundType.GRASS).noOcclusion().randomTicks())); // OAK_LEAVES
    public static final Block f_50051_ = reg("spruce_leaves", new LeavesBlock(soft(0.2f, SoundType.GRASS).noOcclusion().randomTicks())); // SPRUCE_LEAVES
    public static final Block f_50052_ = reg("birch_leaves", new LeavesBlock(soft(0.2f, SoundType.GRASS).noOcclusion().randomTicks())); // BIRCH_LEAVES
    public static final Block f_50053_ = reg("jungle_leaves", new LeavesBlock(soft(0.2f, SoundType.GRASS).noOcclusion().randomTicks())); // JUNGLE_LEAVES
    public static final Block f_50055_ = reg("dark_oak_leaves", new LeavesBlock(soft(0.2f, SoundType.GRASS).noOcclusion().randomTicks())); // DARK_OAK_LEAVES
    public static final Block f_50058_ = reg("glass", new AbstractGlassBlock(soft(0.3f, SoundType.GLASS).noOcclusion())); // GLASS
    /**
     * The real dispenser has hardness 3.5 and stone sound. This stub gives it 5/6 with metal
     * sound.
     */
    public static final Block f_50061_ = reg("dispenser", new Block(hard(5f, 6f, SoundType.METAL))); // DISPENSER
    public static final Block f_50062_ = reg("sandstone", new Block(hard(0.8f, 0.8f, SoundType.STONE))); // SANDSTONE
    public static final Block f_50063_ = reg("chiseled_sandstone", new Block(hard(0.8f, 0.8f, SoundType.STONE))); // CHISELED_SANDSTONE
    public static final Block f_50064_ = reg("cut_sandstone", new Block(hard(0.8f, 0.8f, SoundType.STONE))); // CUT_SANDSTONE
    public static final Block f_50066_ = reg("white_bed", new BedBlock(soft(0.2f, SoundType.WOOD).noOcclusion())); // WHITE_BED
    public static final Block f_50067_ = reg("orange_bed", new BedBlock(soft(0.2f, SoundType.WOOD).noOcclusion())); // ORANGE_BED
    public static final Block f_50069_ = reg("stone", new Block(hard(1.5f, 6f, SoundType.STONE))); // STONE
    public static final Block f_50071_ = reg("lily_of_the_valley", new BushBlock(plant())); // LILY_OF_THE_VALLEY
    public static final Block f_50074_ = reg("gold_block", new Block(hard(5f, 6f, SoundType.METAL))); // GOLD_BLOCK
    public static final Block f_50075_ = reg("iron_block", new Block(hard(5f, 6f, SoundType.METAL))); // IRON_BLOCK
    public static final Block f_50076_ = reg("bricks", new Block(hard(2f, 6f, SoundType.STONE))); // BRICKS
    /**
     * The real bookshelf has hardness 1.5. This stub gives it 2.
     */
    public static final Block f_50078_ = reg("bookshelf", new Block(soft(2f, SoundType.WOOD))); // BOOKSHELF
    public static final Block f_50079_ = reg("mossy_cobblestone", new Block(hard(2f, 6f, SoundType.STONE))); // MOSSY_COBBLESTONE
    public static final Block f_50080_ = reg("obsidian", new Block(hard(50f, 1200f, SoundType.STONE))); // OBSIDIAN
    public static final Block f_50083_ = reg("fire", new BaseFireBlock(plant().replaceable().sound(SoundType.WOOL).lightLevel(s -> 15))); // FIRE
    public static final Block f_50086_ = reg("oak_stairs", new StairBlock(soft(2f, SoundType.WOOD))); // OAK_STAIRS
    public static final Block f_50087_ = reg("chest", new ChestBlock(soft(2.5f, SoundType.WOOD).noOcclusion())); // CHEST
    /**
     * The real crafting table has hardness 2.5. This stub gives it 2.
     */
    public static final Block f_50091_ = reg("crafting_table", new Block(soft(2f, SoundType.WOOD))); // CRAFTING_TABLE
    public static final Block f_50092_ = reg("wheat", new CropBlock(plant().randomTicks())); // WHEAT
    public static final Block f_50093_ = reg("farmland", new FarmBlock(soft(0.6f, SoundType.GRAVEL).randomTicks())); // FARMLAND
    public static final Block f_50094_ = reg("furnace", new FurnaceBlock(hard(3.5f, 3.5f, SoundType.STONE).lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 13 : 0))); // FURNACE
    public static final Block f_50095_ = reg("oak_sign", new StandingSignBlock(soft(1f, SoundType.WOOD).noCollission())); // OAK_SIGN
    public static final Block f_50096_ = reg("magenta_wool", new Block(soft(0.8f, SoundType.WOOL))); // MAGENTA_WOOL
    public static final Block f_50097_ = reg("light_blue_wool", new Block(soft(0.8f, SoundType.WOOL))); // LIGHT_BLUE_WOOL
    public static final Block f_50098_ = reg("yellow_wool", new Block(soft(0.8f, SoundType.WOOL))); // YELLOW_WOOL
    public static final Block f_50099_ = reg("lime_wool", new Block(soft(0.8f, SoundType.WOOL))); // LIME_WOOL
    public static final Block f_50100_ = reg("pink_wool", new Block(soft(0.8f, SoundType.WOOL))); // PINK_WOOL
    public static final Block f_50101_ = reg("gray_wool", new Block(soft(0.8f, SoundType.WOOL))); // GRAY_WOOL
    public static final Block f_50102_ = reg("light_gray_wool", new Block(soft(0.8f, SoundType.WOOL))); // LIGHT_GRAY_WOOL
    public static final Block f_50103_ = reg("cyan_wool", new Block(soft(0.8f, SoundType.WOOL))); // CYAN_WOOL
    public static final Block f_50104_ = reg("purple_wool", new Block(soft(0.8f, SoundType.WOOL))); // PURPLE_WOOL
    public static final Block f_50105_ = reg("blue_wool", new Block(soft(0.8f, SoundType.WOOL))); // BLUE_WOOL
    public static final Block f_50106_ = reg("brown_wool", new Block(soft(0.8f, SoundType.WOOL))); // BROWN_WOOL
    public static final Block f_50107_ = reg("green_wool", new Block(soft(0.8f, SoundType.WOOL))); // GREEN_WOOL
    public static final Block f_50108_ = reg("red_wool", new Block(soft(0.8f, SoundType.WOOL))); // RED_WOOL
    public static final Block f_50109_ = reg("black_wool", new Block(soft(0.8f, SoundType.WOOL))); // BLACK_WOOL
    public static final Block f_50111_ = reg("dandelion", new BushBlock(plant())); // DANDELION
    public static final Block f_50112_ = reg("poppy", new BushBlock(plant())); // POPPY
    public static final Block f_50113_ = reg("blue_orchid", new BushBlock(plant())); // BLUE_ORCHID
    public static final Block f_50114_ = reg("allium", new BushBlock(plant())); // ALLIUM
    public static final Block f_50115_ = reg("azure_bluet", new BushBlock(plant())); // AZURE_BLUET
    public static final Block f_50116_ = reg("red_tulip", new BushBlock(plant())); // RED_TULIP
    public static final Block f_50117_ = reg("orange_tulip", new BushBlock(plant())); // ORANGE_TULIP
    public static final Block f_50118_ = reg("white_tulip", new BushBlock(plant())); // WHITE_TULIP
    public static final Block f_50119_ = reg("pink_tulip", new BushBlock(plant())); // PINK_TULIP
    public static final Block f_50120_ = reg("oxeye_daisy", new BushBlock(plant())); // OXEYE_DAISY
    public static final Block f_50121_ = reg("cornflower", new BushBlock(plant())); // CORNFLOWER
    public static final Block f_50122_ = reg("granite", new Block(hard(1.5f, 6f, SoundType.STONE))); // GRANITE
    /**
     * The real snow layer and snow block both need the correct tool to drop. In this stub both use
     * the hand-mined settings, so they drop without a tool.
     */
    public static final Block f_50125_ = reg("snow", new SnowLayerBlock(soft(0.1f, SoundType.SNOW).replaceable().randomTicks())); // SNOW
    /**
     * The real ice, packed ice and blue ice have a friction of about 0.98 (blue ice about 0.989),
     * which makes them slippery. This stub sets no friction, so all three keep the default
     * friction of normal blocks.
     */
    public static final Block f_50126_ = reg("ice", new Block(soft(0.5f, SoundType.GLASS))); // ICE
    public static final Block f_50127_ = reg("snow_block", new Block(soft(0.2f, SoundType.SNOW))); // SNOW_BLOCK
    /**
     * The real cactus is its own block class with hardness 0.4, wool sound and random ticks, and
     * it is mined by hand. Here it is a plain block with hardness 1.5, resistance 6, stone sound,
     * and it needs a tool.
     */
    public static final Block f_50128_ = reg("cactus", new Block(hard(1.5f, 6f, SoundType.STONE))); // CACTUS
    public static final Block f_50129_ = reg("clay", new Block(soft(0.6f, SoundType.GRAVEL))); // CLAY
    public static final Block f_50132_ = reg("oak_fence", new FenceBlock(soft(2f, SoundType.WOOD).noOcclusion())); // OAK_FENCE
    public static final Block f_50133_ = reg("pumpkin", new Block(soft(1f, SoundType.WOOD))); // PUMPKIN
    /**
     * The real netherrack needs the correct tool to drop. This stub uses the hand-mined settings,
     * so it drops when broken by hand.
     */
    public static final Block f_50134_ = reg("netherrack", new Block(soft(0.4f, SoundType.NETHERRACK))); // NETHERRACK
    /**
     * The real soul sand slows entities with a speed factor of 0.4, has a lower collision box and
     * its own sound. This stub makes it a plain full block with sand sound and no slowdown.
     */
    public static final Block f_50135_ = reg("soul_sand", new Block(soft(0.5f, SoundType.SAND))); // SOUL_SAND
    public static final Block f_50136_ = reg("soul_soil", new Block(soft(0.5f, SoundType.SAND))); // SOUL_SOIL
    /**
     * The real basalt has hardness 1.25 and resistance 4.2. This stub uses 1.5/6, and smooth
     * basalt further down does the same.
     */
    public static final Block f_50137_ = reg("basalt", new RotatedPillarBlock(hard(1.5f, 6f, SoundType.STONE))); // BASALT
    public static final Block f_50143_ = reg("carved_pumpkin", new CarvedPumpkinBlock(soft(1f, SoundType.WOOD))); // CARVED_PUMPKIN
    public static final Block f_50145_ = reg("cake", new Block(soft(0.5f, SoundType.WOOL).noOcclusion()).withShape(1, 0, 1, 15, 8, 15)); // CAKE
    public static final Block f_50147_ = reg("white_stained_glass", new AbstractGlassBlock(soft(0.3f, SoundType.GLASS).noOcclusion())); // WHITE_STAINED_GLASS
    public static final Block f_50148_ = reg("orange_stained_glass", new AbstractGlassBlock(soft(0.3f, SoundType.GLASS).noOcclusion())); // ORANGE_STAINED_GLASS
    public static final Block f_50154_ = reg("oak_door", new DoorBlock(soft(2f, SoundType.WOOD).noOcclusion())); // OAK_DOOR
    public static final Block f_50155_ = reg("ladder", new LadderBlock(soft(0.4f, SoundType.LADDER).noOcclusion())); // LADDER
    public static final Block f_50156_ = reg("rail", new RailBlock(soft(0.7f, SoundType.METAL).noCollission())); // RAIL
    public static final Block f_50158_ = reg("oak_wall_sign", new WallSignBlock(soft(1f, SoundType.WOOD).noCollission())); // OAK_WALL_SIGN
    public static final Block f_50167_ = reg("oak_pressure_plate", new Block(soft(0.5f, SoundType.WOOD).noCollission())); // OAK_PRESSURE_PLATE
    /**
     * The real mushroom blocks and stem have hardness 0.2. Each of them here gets 2.
     */
    public static final Block f_50180_ = reg("brown_mushroom_block", new Block(soft(2f, SoundType.WOOD))); // BROWN_MUSHROOM_BLOCK
    public static final Block f_50181_ = reg("red_mushroom_block", new Block(soft(2f, SoundType.WOOD))); // RED_MUSHROOM_BLOCK
    public static final Block f_50182_ = reg("mushroom_stem", new Block(soft(2f, SoundType.WOOD))); // MUSHROOM_STEM
    /**
     * These iron bars are a plain cross-collision block. The real iron bars use their own subclass
     * of that type.
     */
    public static final Block f_50183_ = reg("iron_bars", new CrossCollisionBlock(hard(5f, 6f, SoundType.METAL).noOcclusion())); // IRON_BARS
    public static final Block f_50184_ = reg("chain", new ChainBlock(hard(5f, 6f, SoundType.CHAIN).noOcclusion())); // CHAIN
    /**
     * The real glass pane has hardness 0.3 and glass sound, and it drops without a tool. This stub
     * copies the iron-bar values instead (1.5/6, stone sound, tool required), and the stained pane
     * on the line below does the same.
     */
    public static final Block f_50185_ = reg("glass_pane", new CrossCollisionBlock(hard(1.5f, 6f, SoundType.STONE).noOcclusion())); // GLASS_PANE
    public static final Block f_50186_ = reg("melon", new Block(soft(1f, SoundType.WOOD))); // MELON
    public static final Block f_50191_ = reg("vine", new VineBlock(plant().replaceable().randomTicks().sound(SoundType.VINE))); // VINE
    public static final Block f_50193_ = reg("brick_stairs", new StairBlock(hard(2f, 6f, SoundType.STONE))); // BRICK_STAIRS
    public static final Block f_50194_ = reg("stone_brick_stairs", new StairBlock(hard(1.5f, 6f, SoundType.STONE))); // STONE_BRICK_STAIRS
    public static final Block f_50202_ = reg("magenta_stained_glass", new AbstractGlassBlock(soft(0.3f, SoundType.GLASS).noOcclusion())); // MAGENTA_STAINED_GLASS
    public static final Block f_50203_ = reg("light_blue_stained_glass", new AbstractGlassBlock(soft(0.3f, SoundType.GLASS).noOcclusion())); // LIGHT_BLUE_STAINED_GLASS
    public static final Block f_50204_ = reg("yellow_stained_glass", new AbstractGlassBlock(soft(0.3f, SoundType.GLASS).noOcclusion())); // YELLOW_STAINED_GLASS
    public static final Block f_50205_ = reg("lime_stained_glass", new AbstractGlassBlock(soft(0.3f, SoundType.GLASS).noOcclusion())); // LIME_STAINED_GLASS
    public static final Block f_50206_ = reg("pink_stained_glass", new AbstractGlassBlock(soft(0.3f, SoundType.GLASS).noOcclusion())); // PINK_STAINED_GLASS
    public static final Block f_50209_ = reg("cyan_stained_glass", new AbstractGlassBlock(soft(0.3f, SoundType.GLASS).noOcclusion())); // CYAN_STAINED_GLASS
    public static final Block f_50210_ = reg("purple_stained_glass", new AbstractGlassBlock(soft(0.3f, SoundType.GLASS).noOcclusion())); // PURPLE_STAINED_GLASS
    public static final Block f_50214_ = reg("red_stained_glass", new AbstractGlassBlock(soft(0.3f, SoundType.GLASS).noOcclusion())); // RED_STAINED_GLASS
    public static final Block f_50222_ = reg("stone_bricks", new Block(hard(1.5f, 6f, SoundType.STONE))); // STONE_BRICKS
    public static final Block f_50223_ = reg("mossy_stone_bricks", new Block(hard(1.5f, 6f, SoundType.STONE))); // MOSSY_STONE_BRICKS
    public static final Block f_50224_ = reg("cracked_stone_bricks", new Block(hard(1.5f, 6f, SoundType.STONE))); // CRACKED_STONE_BRICKS
    public static final Block f_50225_ = reg("chiseled_stone_bricks", new Block(hard(1.5f, 6f, SoundType.STONE))); // CHISELED_STONE_BRICKS
    public static final Block f_50228_ = reg("diorite", new Block(hard(1.5f, 6f, SoundType.STONE))); // DIORITE
    public static final Block f_50231_ = reg("potted_fern", new Block(soft(0f, SoundType.STONE).noOcclusion()).withShape(5, 0, 5, 11, 6, 11)); // POTTED_FERN
    public static final Block f_50232_ = reg("potted_dandelion", new Block(soft(0f, SoundType.STONE).noOcclusion()).withShape(5, 0, 5, 11, 6, 11)); // POTTED_DANDELION
    public static final Block f_50233_ = reg("potted_poppy", new Block(soft(0f, SoundType.STONE).noOcclusion()).withShape(5, 0, 5, 11, 6, 11)); // POTTED_POPPY
    public static final Block f_50234_ = reg("potted_blue_orchid", new Block(soft(0f, SoundType.STONE).noOcclusion()).withShape(5, 0, 5, 11, 6, 11)); // POTTED_BLUE_ORCHID
    public static final Block f_50235_ = reg("potted_allium", new Block(soft(0f, SoundType.STONE).noOcclusion()).withShape(5, 0, 5, 11, 6, 11)); // POTTED_ALLIUM
    public static final Block f_50236_ = reg("potted_azure_bluet", new Block(soft(0f, SoundType.STONE).noOcclusion()).withShape(5, 0, 5, 11, 6, 11)); // POTTED_AZURE_BLUET
    public static final Block f_50237_ = reg("potted_red_tulip", new Block(soft(0f, SoundType.STONE).noOcclusion()).withShape(5, 0, 5, 11, 6, 11)); // POTTED_RED_TULIP
    public static final Block f_50241_ = reg("potted_oxeye_daisy", new Block(soft(0f, SoundType.STONE).noOcclusion()).withShape(5, 0, 5, 11, 6, 11)); // POTTED_OXEYE_DAISY
    public static final Block f_50249_ = reg("carrots", new CropBlock(plant().randomTicks())); // CARROTS
    public static final Block f_50250_ = reg("potatoes", new CropBlock(plant().randomTicks())); // POTATOES
    public static final Block f_50255_ = reg("brewing_stand", new Block(hard(0.5f, 0.5f, SoundType.METAL).noOcclusion().lightLevel(s -> 1)).withShape(1, 0, 1, 15, 2, 15)); // BREWING_STAND
    public static final Block f_50256_ = reg("cauldron", new Block(hard(2f, 2f, SoundType.METAL).noOcclusion())); // CAULDRON
    public static final Block f_50261_ = reg("redstone_lamp", new RedstoneLampBlock(soft(0.3f, SoundType.GLASS).lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 15 : 0))); // REDSTONE_LAMP
    public static final Block f_50263_ = reg("sandstone_stairs", new StairBlock(hard(0.8f, 0.8f, SoundType.STONE))); // SANDSTONE_STAIRS
    public static final Block f_50269_ = reg("spruce_stairs", new StairBlock(soft(2f, SoundType.WOOD))); // SPRUCE_STAIRS
    public static final Block f_50271_ = reg("jungle_stairs", new StairBlock(soft(2f, SoundType.WOOD))); // JUNGLE_STAIRS
    public static final Block f_50274_ = reg("cobblestone_wall", new WallBlock(hard(2f, 6f, SoundType.STONE).noOcclusion())); // COBBLESTONE_WALL
    public static final Block f_50275_ = reg("mossy_cobblestone_wall", new WallBlock(hard(2f, 6f, SoundType.STONE).noOcclusion())); // MOSSY_COBBLESTONE_WALL
    public static final Block f_50281_ = reg("polished_diorite", new Block(hard(1.5f, 6f, SoundType.STONE))); // POLISHED_DIORITE
    public static final Block f_50282_ = reg("chiseled_quartz_block", new Block(hard(0.8f, 0.8f, SoundType.STONE))); // CHISELED_QUARTZ_BLOCK
    public static final Block f_50283_ = reg("quartz_pillar", new RotatedPillarBlock(hard(0.8f, 0.8f, SoundType.STONE))); // QUARTZ_PILLAR
    public static final Block f_50284_ = reg("quartz_stairs", new StairBlock(hard(0.8f, 0.8f, SoundType.STONE))); // QUARTZ_STAIRS
    public static final Block f_50287_ = reg("white_terracotta", new Block(hard(1.25f, 4.2f, SoundType.STONE))); // WHITE_TERRACOTTA
    public static final Block f_50288_ = reg("orange_terracotta", new Block(hard(1.25f, 4.2f, SoundType.STONE))); // ORANGE_TERRACOTTA
    public static final Block f_50290_ = reg("light_blue_terracotta", new Block(hard(1.25f, 4.2f, SoundType.STONE))); // LIGHT_BLUE_TERRACOTTA
    public static final Block f_50291_ = reg("yellow_terracotta", new Block(hard(1.25f, 4.2f, SoundType.STONE))); // YELLOW_TERRACOTTA
    public static final Block f_50292_ = reg("lime_terracotta", new Block(hard(1.25f, 4.2f, SoundType.STONE))); // LIME_TERRACOTTA
    public static final Block f_50293_ = reg("pink_terracotta", new Block(hard(1.25f, 4.2f, SoundType.STONE))); // PINK_TERRACOTTA
    public static final Block f_50294_ = reg("gray_terracotta", new Block(hard(1.25f, 4.2f, SoundType.STONE))); // GRAY_TERRACOTTA
    public static final Block f_50295_ = reg("light_gray_terracotta", new Block(hard(1.25f, 4.2f, SoundType.STONE))); // LIGHT_GRAY_TERRACOTTA
    public static final Block f_50296_ = reg("cyan_terracotta", new Block(hard(1.25f, 4.2f, SoundType.STONE))); // CYAN_TERRACOTTA
    public static final Block f_50298_ = reg("blue_terracotta", new Block(hard(1.25f, 4.2f, SoundType.STONE))); // BLUE_TERRACOTTA
    public static final Block f_50299_ = reg("brown_terracotta", new Block(hard(1.25f, 4.2f, SoundType.STONE))); // BROWN_TERRACOTTA
    public static final Block f_50300_ = reg("green_terracotta", new Block(hard(1.25f, 4.2f, SoundType.STONE))); // GREEN_TERRACOTTA
    public static final Block f_50301_ = reg("red_terracotta", new Block(hard(1.25f, 4.2f, SoundType.STONE))); // RED_TERRACOTTA
    public static final Block f_50302_ = reg("black_terracotta", new Block(hard(1.25f, 4.2f, SoundType.STONE))); // BLACK_TERRACOTTA
    public static final Block f_50306_ = reg("light_blue_stained_glass_pane", new CrossCollisionBlock(hard(1.5f, 6f, SoundType.STONE).noOcclusion())); // LIGHT_BLUE_STAINED_GLASS_PANE
    public static final Block f_50310_ = reg("skeleton_skull", new Block(soft(1f, SoundType.STONE).noOcclusion()).withShape(4, 0, 4, 12, 8, 12)); // SKELETON_SKULL
    public static final Block f_50322_ = reg("anvil", new AnvilBlock(hard(5f, 1200f, SoundType.ANVIL).noOcclusion())); // ANVIL
    public static final Block f_50324_ = reg("damaged_anvil", new AnvilBlock(hard(5f, 1200f, SoundType.ANVIL).noOcclusion())); // DAMAGED_ANVIL
    public static final Block f_50329_ = reg("daylight_detector", new Block(soft(0.2f, SoundType.WOOD)).withShape(0, 0, 0, 16, 6, 16)); // DAYLIGHT_DETECTOR
    public static final Block f_50330_ = reg("redstone_block", new Block(hard(5f, 6f, SoundType.METAL))); // REDSTONE_BLOCK
    public static final Block f_50332_ = reg("hopper", new HopperBlock(hard(3f, 4.8f, SoundType.METAL).noOcclusion())); // HOPPER
    public static final Block f_50333_ = reg("quartz_block", new Block(hard(0.8f, 0.8f, SoundType.STONE))); // QUARTZ_BLOCK
    public static final Block f_50334_ = reg("andesite", new Block(hard(1.5f, 6f, SoundType.STONE))); // ANDESITE
    public static final Block f_50335_ = reg("hay_block", new RotatedPillarBlock(soft(0.5f, SoundType.GRASS))); // HAY_BLOCK
    public static final Block f_50336_ = reg("white_carpet", new Block(soft(0.1f, SoundType.WOOL)).withShape(0, 0, 0, 16, 1, 16)); // WHITE_CARPET
    public static final Block f_50337_ = reg("orange_carpet", new Block(soft(0.1f, SoundType.WOOL)).withShape(0, 0, 0, 16, 1, 16)); // ORANGE_CARPET
    public static final Block f_50339_ = reg("light_blue_carpet", new Block(soft(0.1f, SoundType.WOOL)).withShape(0, 0, 0, 16, 1, 16)); // LIGHT_BLUE_CARPET
    public static final Block f_50340_ = reg("yellow_carpet", new Block(soft(0.1f, SoundType.WOOL)).withShape(0, 0, 0, 16, 1, 16)); // YELLOW_CARPET
    public static final Block f_50345_ = reg("cyan_carpet", new Block(soft(0.1f, SoundType.WOOL)).withShape(0, 0, 0, 16, 1, 16)); // CYAN_CARPET
    public static final Block f_50346_ = reg("purple_carpet", new Block(soft(0.1f, SoundType.WOOL)).withShape(0, 0, 0, 16, 1, 16)); // PURPLE_CARPET
    public static final Block f_50347_ = reg("blue_carpet", new Block(soft(0.1f, SoundType.WOOL)).withShape(0, 0, 0, 16, 1, 16)); // BLUE_CARPET
    public static final Block f_50348_ = reg("brown_carpet", new Block(soft(0.1f, SoundType.WOOL)).withShape(0, 0, 0, 16, 1, 16)); // BROWN_CARPET
    public static final Block f_50349_ = reg("green_carpet", new Block(soft(0.1f, SoundType.WOOL)).withShape(0, 0, 0, 16, 1, 16)); // GREEN_CARPET
    public static final Block f_50350_ = reg("red_carpet", new Block(soft(0.1f, SoundType.WOOL)).withShape(0, 0, 0, 16, 1, 16)); // RED_CARPET
    public static final Block f_50352_ = reg("terracotta", new Block(hard(1.25f, 4.2f, SoundType.STONE))); // TERRACOTTA
    public static final Block f_50353_ = reg("coal_block", new Block(hard(5f, 6f, SoundType.STONE))); // COAL_BLOCK
    public static final Block f_50354_ = reg("packed_ice", new Block(soft(0.5f, SoundType.GLASS))); // PACKED_ICE
    public static final Block f_50360_ = reg("large_fern", new DoublePlantBlock(plant().replaceable())); // LARGE_FERN
    public static final Block f_50373_ = reg("dark_oak_stairs", new StairBlock(soft(2f, SoundType.WOOD))); // DARK_OAK_STAIRS
    public static final Block f_50375_ = reg("barrier", new Block(hard(-1f, 3600000.8f, SoundType.STONE).noOcclusion())); // BARRIER
    public static final Block f_50377_ = reg("prismarine", new Block(hard(1.5f, 6f, SoundType.STONE))); // PRISMARINE
    public static final Block f_50378_ = reg("prismarine_bricks", new Block(hard(2f, 6f, SoundType.STONE))); // PRISMARINE_BRICKS
    public static final Block f_50379_ = reg("dark_prismarine", new Block(hard(1.5f, 6f, SoundType.STONE))); // DARK_PRISMARINE
    public static final Block f_50382_ = reg("dark_prismarine_stairs", new StairBlock(hard(1.5f, 6f, SoundType.STONE))); // DARK_PRISMARINE_STAIRS
    public static final Block f_50384_ = reg("prismarine_brick_slab", new SlabBlock(hard(2f, 6f, SoundType.STONE))); // PRISMARINE_BRICK_SLAB
    public static final Block f_50385_ = reg("dark_prismarine_slab", new SlabBlock(hard(1.5f, 6f, SoundType.STONE))); // DARK_PRISMARINE_SLAB
    public static final Block f_50386_ = reg("sea_lantern", new Block(soft(0.3f, SoundType.GLASS).lightLevel(s -> 15))); // SEA_LANTERN
    public static final Block f_50387_ = reg("polished_andesite", new Block(hard(1.5f, 6f, SoundType.STONE))); // POLISHED_ANDESITE
    public static final Block f_50389_ = reg("blue_wall_banner", new WallBannerBlock(soft(1f, SoundType.WOOD).noCollission())); // BLUE_WALL_BANNER
    public static final Block f_50394_ = reg("red_sandstone", new Block(hard(0.8f, 0.8f, SoundType.STONE))); // RED_SANDSTONE
    public static final Block f_50398_ = reg("oak_slab", new SlabBlock(soft(2f, SoundType.WOOD))); // OAK_SLAB
    public static final Block f_50399_ = reg("spruce_slab", new SlabBlock(soft(2f, SoundType.WOOD))); // SPRUCE_SLAB
    public static final Block f_50403_ = reg("dark_oak_slab", new SlabBlock(soft(2f, SoundType.WOOD))); // DARK_OAK_SLAB
    public static final Block f_50405_ = reg("smooth_stone_slab", new SlabBlock(hard(1.5f, 6f, SoundType.STONE))); // SMOOTH_STONE_SLAB
    public static final Block f_50406_ = reg("sandstone_slab", new SlabBlock(hard(0.8f, 0.8f, SoundType.STONE))); // SANDSTONE_SLAB
    public static final Block f_50410_ = reg("brick_slab", new SlabBlock(hard(2f, 6f, SoundType.STONE))); // BRICK_SLAB
    public static final Block f_50411_ = reg("stone_brick_slab", new SlabBlock(hard(1.5f, 6f, SoundType.STONE))); // STONE_BRICK_SLAB
    public static final Block f_50413_ = reg("quartz_slab", new SlabBlock(hard(0.8f, 0.8f, SoundType.STONE))); // QUARTZ_SLAB
    public static final Block f_50440_ = reg("grass_block", new SnowyDirtBlock(soft(0.6f, SoundType.GRASS).randomTicks())); // GRASS_BLOCK
    public static final Block f_50450_ = reg("magma_block", new Block(hard(0.5f, 0.5f, SoundType.NETHERRACK).lightLevel(s -> 3))); // MAGMA_BLOCK
    public static final Block f_50452_ = reg("red_nether_bricks", new Block(hard(2f, 6f, SoundType.STONE))); // RED_NETHER_BRICKS
    /**
     * The real bone block has hardness 2. This stub gives it 1.5 with stone sound.
     */
    public static final Block f_50453_ = reg("bone_block", new RotatedPillarBlock(hard(1.5f, 6f, SoundType.STONE))); // BONE_BLOCK
    public static final Block f_50470_ = reg("smooth_stone", new Block(hard(1.5f, 6f, SoundType.STONE))); // SMOOTH_STONE
    public static final Block f_50471_ = reg("smooth_sandstone", new Block(hard(0.8f, 0.8f, SoundType.STONE))); // SMOOTH_SANDSTONE
    public static final Block f_50472_ = reg("smooth_quartz", new Block(hard(0.8f, 0.8f, SoundType.STONE))); // SMOOTH_QUARTZ
    public static final Block f_50473_ = reg("smooth_red_sandstone", new Block(hard(0.8f, 0.8f, SoundType.STONE))); // SMOOTH_RED_SANDSTONE
    public static final Block f_50479_ = reg("spruce_fence", new FenceBlock(soft(2f, SoundType.WOOD).noOcclusion())); // SPRUCE_FENCE
    public static final Block f_50480_ = reg("birch_fence", new FenceBlock(soft(2f, SoundType.WOOD).noOcclusion())); // BIRCH_FENCE
    public static final Block f_50481_ = reg("jungle_fence", new FenceBlock(soft(2f, SoundType.WOOD).noOcclusion())); // JUNGLE_FENCE
    public static final Block f_50483_ = reg("dark_oak_fence", new FenceBlock(soft(2f, SoundType.WOOD).noOcclusion())); // DARK_OAK_FENCE
    public static final Block f_50484_ = reg("spruce_door", new DoorBlock(soft(2f, SoundType.WOOD).noOcclusion())); // SPRUCE_DOOR
    public static final Block f_50485_ = reg("birch_door", new DoorBlock(soft(2f, SoundType.WOOD).noOcclusion())); // BIRCH_DOOR
    public static final Block f_50486_ = reg("jungle_door", new DoorBlock(soft(2f, SoundType.WOOD).noOcclusion())); // JUNGLE_DOOR
    public static final Block f_50487_ = reg("acacia_door", new DoorBlock(soft(2f, SoundType.WOOD).noOcclusion())); // ACACIA_DOOR
    public static final Block f_50488_ = reg("dark_oak_door", new DoorBlock(soft(2f, SoundType.WOOD).noOcclusion())); // DARK_OAK_DOOR
    public static final Block f_50489_ = reg("end_rod", new EndRodBlock(soft(0f, SoundType.WOOD).noOcclusion().lightLevel(s -> 14))); // END_ROD
    public static final Block f_50493_ = reg("dirt", new Block(soft(0.5f, SoundType.GRAVEL))); // DIRT
    public static final Block f_50494_ = reg("yellow_concrete", new Block(hard(1.8f, 1.8f, SoundType.STONE))); // YELLOW_CONCRETE
    public static final Block f_50495_ = reg("lime_concrete", new Block(hard(1.8f, 1.8f, SoundType.STONE))); // LIME_CONCRETE
    public static final Block f_50496_ = reg("pink_concrete", new Block(hard(1.8f, 1.8f, SoundType.STONE))); // PINK_CONCRETE
    public static final Block f_50497_ = reg("gray_concrete", new Block(hard(1.8f, 1.8f, SoundType.STONE))); // GRAY_CONCRETE
    public static final Block f_50498_ = reg("light_gray_concrete", new Block(hard(1.8f, 1.8f, SoundType.STONE))); // LIGHT_GRAY_CONCRETE
    public static final Block f_50499_ = reg("cyan_concrete", new Block(hard(1.8f, 1.8f, SoundType.STONE))); // CYAN_CONCRETE
    public static final Block f_50500_ = reg("purple_concrete", new Block(hard(1.8f, 1.8f, SoundType.STONE))); // PURPLE_CONCRETE
    public static final Block f_50501_ = reg("blue_concrete", new Block(hard(1.8f, 1.8f, SoundType.STONE))); // BLUE_CONCRETE
    public static final Block f_50504_ = reg("red_concrete", new Block(hard(1.8f, 1.8f, SoundType.STONE))); // RED_CONCRETE
    public static final Block f_50505_ = reg("black_concrete", new Block(hard(1.8f, 1.8f, SoundType.STONE))); // BLACK_CONCRETE
    public static final Block f_50518_ = reg("brown_concrete_powder", new Block(soft(0.5f, SoundType.SAND))); // BROWN_CONCRETE_POWDER
    public static final Block f_50542_ = reg("white_concrete", new Block(hard(1.8f, 1.8f, SoundType.STONE))); // WHITE_CONCRETE
    public static final Block f_50543_ = reg("orange_concrete", new Block(hard(1.8f, 1.8f, SoundType.STONE))); // ORANGE_CONCRETE
    public static final Block f_50544_ = reg("magenta_concrete", new Block(hard(1.8f, 1.8f, SoundType.STONE))); // MAGENTA_CONCRETE
    public static final Block f_50545_ = reg("light_blue_concrete", new Block(hard(1.8f, 1.8f, SoundType.STONE))); // LIGHT_BLUE_CONCRETE
    public static final Block f_50546_ = reg("coarse_dirt", new Block(soft(0.5f, SoundType.GRAVEL))); // COARSE_DIRT
    public static final Block f_50568_ = reg("blue_ice", new Block(soft(2.8f, SoundType.GLASS))); // BLUE_ICE
    public static final Block f_50571_ = reg("bamboo", new Block(soft(1f, SoundType.BAMBOO).noOcclusion()).withShape(6.5, 0, 6.5, 9.5, 16, 9.5)); // BAMBOO
    public static final Block f_50577_ = reg("dried_kelp_block", new Block(soft(0.5f, SoundType.GRASS))); // DRIED_KELP_BLOCK
    public static final Block f_50599_ = reg("podzol", new SnowyDirtBlock(soft(0.5f, SoundType.GRAVEL))); // PODZOL
    public static final Block f_50601_ = reg("red_nether_brick_slab", new SlabBlock(hard(2f, 6f, SoundType.STONE))); // RED_NETHER_BRICK_SLAB
    public static final Block f_50605_ = reg("prismarine_wall", new WallBlock(hard(1.5f, 6f, SoundType.STONE).noOcclusion())); // PRISMARINE_WALL
    public static final Block f_50607_ = reg("mossy_stone_brick_wall", new WallBlock(hard(1.5f, 6f, SoundType.STONE).noOcclusion())); // MOSSY_STONE_BRICK_WALL
    public static final Block f_50609_ = reg("stone_brick_wall", new WallBlock(hard(1.5f, 6f, SoundType.STONE).noOcclusion())); // STONE_BRICK_WALL
    public static final Block f_50613_ = reg("sandstone_wall", new WallBlock(hard(0.8f, 0.8f, SoundType.STONE).noOcclusion())); // SANDSTONE_WALL
    public static final Block f_50616_ = reg("scaffolding", new ScaffoldingBlock(soft(0f, SoundType.SCAFFOLDING).noOcclusion())); // SCAFFOLDING
    public static final Block f_50618_ = reg("barrel", new BarrelBlock(soft(2.5f, SoundType.WOOD))); // BARREL
    public static final Block f_50619_ = reg("smoker", new FurnaceBlock(hard(3.5f, 3.5f, SoundType.STONE).lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 13 : 0))); // SMOKER
    public static final Block f_50620_ = reg("blast_furnace", new FurnaceBlock(hard(3.5f, 3.5f, SoundType.STONE).lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 13 : 0))); // BLAST_FURNACE
    /**
     * The real fletching and smithing tables have hardness 2.5. This stub gives each of them 2.
     */
    public static final Block f_50622_ = reg("fletching_table", new Block(soft(2f, SoundType.WOOD))); // FLETCHING_TABLE
    /**
     * The real grindstone has hardness 2, resistance 6 and stone sound. This stub gives it
     * hardness 5 with metal sound.
     */
    public static final Block f_50623_ = reg("grindstone", new Block(hard(5f, 6f, SoundType.METAL))); // GRINDSTONE
    public static final Block f_50625_ = reg("smithing_table", new Block(soft(2f, SoundType.WOOD))); // SMITHING_TABLE
    public static final Block f_50628_ = reg("bubble_column", new BubbleColumnBlock(liquid(0f))); // BUBBLE_COLUMN
    public static final Block f_50631_ = reg("mossy_stone_brick_stairs", new StairBlock(hard(1.5f, 6f, SoundType.STONE))); // MOSSY_STONE_BRICK_STAIRS
    public static final Block f_50636_ = reg("smooth_sandstone_stairs", new StairBlock(hard(0.8f, 0.8f, SoundType.STONE))); // SMOOTH_SANDSTONE_STAIRS
    public static final Block f_50637_ = reg("smooth_quartz_stairs", new StairBlock(hard(0.8f, 0.8f, SoundType.STONE))); // SMOOTH_QUARTZ_STAIRS
    public static final Block f_50640_ = reg("red_nether_brick_stairs", new StairBlock(hard(2f, 6f, SoundType.STONE))); // RED_NETHER_BRICK_STAIRS
    public static final Block f_50647_ = reg("mossy_cobblestone_slab", new SlabBlock(hard(2f, 6f, SoundType.STONE))); // MOSSY_COBBLESTONE_SLAB
    public static final Block f_50649_ = reg("smooth_sandstone_slab", new SlabBlock(hard(0.8f, 0.8f, SoundType.STONE))); // SMOOTH_SANDSTONE_SLAB
    public static final Block f_50650_ = reg("smooth_quartz_slab", new SlabBlock(hard(0.8f, 0.8f, SoundType.STONE))); // SMOOTH_QUARTZ_SLAB
    public static final Block f_50652_ = reg("cobblestone", new Block(hard(2f, 6f, SoundType.STONE))); // COBBLESTONE
    public static final Block f_50672_ = reg("warped_door", new DoorBlock(soft(2f, SoundType.WOOD).noOcclusion())); // WARPED_DOOR
    public static final Block f_50680_ = reg("bell", new BellBlock(hard(5f, 5f, SoundType.ANVIL).noOcclusion())); // BELL
    public static final Block f_50681_ = reg("lantern", new LanternBlock(hard(3.5f, 3.5f, SoundType.LANTERN).noOcclusion().lightLevel(s -> 15))); // LANTERN
    public static final Block f_50682_ = reg("soul_lantern", new LanternBlock(hard(3.5f, 3.5f, SoundType.LANTERN).noOcclusion().lightLevel(s -> 10))); // SOUL_LANTERN
    public static final Block f_50683_ = reg("campfire", new CampfireBlock(soft(2f, SoundType.WOOD).noOcclusion().lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 15 : 0))); // CAMPFIRE
    public static final Block f_50684_ = reg("soul_campfire", new CampfireBlock(soft(2f, SoundType.WOOD).noOcclusion().lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 10 : 0))); // SOUL_CAMPFIRE
    public static final Block f_50685_ = reg("sweet_berry_bush", new BushBlock(plant())); // SWEET_BERRY_BUSH
    public static final Block f_50701_ = reg("shroomlight", new Block(soft(1f, SoundType.WOOD).lightLevel(s -> 15))); // SHROOMLIGHT
    public static final Block f_50705_ = reg("oak_planks", new Block(soft(2f, SoundType.WOOD))); // OAK_PLANKS
    public static final Block f_50706_ = reg("gilded_blackstone", new Block(hard(1.5f, 6f, SoundType.STONE))); // GILDED_BLACKSTONE
    public static final Block f_50711_ = reg("polished_blackstone_wall", new WallBlock(hard(1.5f, 6f, SoundType.STONE).noOcclusion())); // POLISHED_BLACKSTONE_WALL
    public static final Block f_50714_ = reg("quartz_bricks", new Block(hard(0.8f, 0.8f, SoundType.STONE))); // QUARTZ_BRICKS
    /**
     * The real composter has hardness 0.6. This stub gives it 2.
     */
    public static final Block f_50715_ = reg("composter", new Block(soft(2f, SoundType.WOOD))); // COMPOSTER
    /**
     * The real bee nest has hardness 0.3. This stub gives it 2.
     */
    public static final Block f_50717_ = reg("bee_nest", new Block(soft(2f, SoundType.WOOD))); // BEE_NEST
    public static final Block f_50719_ = reg("honey_block", new Block(soft(0f, SoundType.HONEY_BLOCK))); // HONEY_BLOCK
    public static final Block f_50720_ = reg("honeycomb_block", new Block(soft(0.6f, SoundType.WOOL))); // HONEYCOMB_BLOCK
    public static final Block f_50723_ = reg("crying_obsidian", new Block(hard(50f, 1200f, SoundType.STONE).lightLevel(s -> 10))); // CRYING_OBSIDIAN
    /**
     * The real lodestone has hardness 3.5 and its own sound. This stub gives it 5/6 with metal
     * sound.
     */
    public static final Block f_50729_ = reg("lodestone", new Block(hard(5f, 6f, SoundType.METAL))); // LODESTONE
    public static final Block f_50730_ = reg("blackstone", new Block(hard(1.5f, 6f, SoundType.STONE))); // BLACKSTONE
    public static final Block f_50734_ = reg("polished_blackstone", new Block(hard(1.5f, 6f, SoundType.STONE))); // POLISHED_BLACKSTONE
    public static final Block f_50735_ = reg("polished_blackstone_bricks", new Block(hard(1.5f, 6f, SoundType.STONE))); // POLISHED_BLACKSTONE_BRICKS
    public static final Block f_50736_ = reg("cracked_polished_blackstone_bricks", new Block(hard(1.5f, 6f, SoundType.STONE))); // CRACKED_POLISHED_BLACKSTONE_BRICKS
    public static final Block f_50741_ = reg("spruce_planks", new Block(soft(2f, SoundType.WOOD))); // SPRUCE_PLANKS
    public static final Block f_50742_ = reg("birch_planks", new Block(soft(2f, SoundType.WOOD))); // BIRCH_PLANKS
    public static final Block f_50743_ = reg("jungle_planks", new Block(soft(2f, SoundType.WOOD))); // JUNGLE_PLANKS
    public static final Block f_50745_ = reg("dark_oak_planks", new Block(soft(2f, SoundType.WOOD))); // DARK_OAK_PLANKS
    public static final Block f_50752_ = reg("bedrock", new Block(hard(-1f, 3600000f, SoundType.STONE))); // BEDROCK
    public static final Block f_152470_ = reg("azalea_leaves", new LeavesBlock(soft(0.2f, SoundType.GRASS).noOcclusion().randomTicks())); // AZALEA_LEAVES
    public static final Block f_152471_ = reg("flowering_azalea_leaves", new LeavesBlock(soft(0.2f, SoundType.GRASS).noOcclusion().randomTicks())); // FLOWERING_AZALEA_LEAVES
    public static final Block f_152476_ = reg("water_cauldron", new LayeredCauldronBlock(hard(2f, 2f, SoundType.METAL).noOcclusion())); // WATER_CAULDRON
    public static final Block f_152477_ = reg("lava_cauldron", new Block(hard(2f, 2f, SoundType.METAL).noOcclusion().lightLevel(s -> 15))); // LAVA_CAULDRON
    public static final Block f_152481_ = reg("dirt_path", new Block(soft(0.65f, SoundType.GRASS)).withShape(0, 0, 0, 16, 15, 16)); // DIRT_PATH
    public static final Block f_152496_ = reg("tuff", new Block(hard(1.5f, 6f, SoundType.STONE))); // TUFF
    public static final Block f_152497_ = reg("calcite", new Block(hard(0.8f, 0.8f, SoundType.STONE))); // CALCITE
    public static final Block f_152499_ = reg("powder_snow", new Block(soft(0.25f, SoundType.SNOW).noCollission())); // POWDER_SNOW
    /**
     * The real copper blocks, including cut and waxed ones and their stairs, have hardness 3 and
     * resistance 6. All of them here get hardness 5.
     */
    public static final Block f_152501_ = reg("oxidized_copper", new Block(hard(5f, 6f, SoundType.METAL))); // OXIDIZED_COPPER
    public static final Block f_152502_ = reg("weathered_copper", new Block(hard(5f, 6f, SoundType.METAL))); // WEATHERED_COPPER
    public static final Block f_152508_ = reg("weathered_cut_copper", new Block(hard(5f, 6f, SoundType.METAL))); // WEATHERED_CUT_COPPER
    public static final Block f_152509_ = reg("exposed_cut_copper", new Block(hard(5f, 6f, SoundType.METAL))); // EXPOSED_CUT_COPPER
    public static final Block f_152543_ = reg("moss_carpet", new Block(soft(0.1f, SoundType.GRASS)).withShape(0, 0, 0, 16, 1, 16)); // MOSS_CARPET
    /**
     * The real moss block and moss carpet use moss sounds. This stub gives both of them the grass
     * sound.
     */
    public static final Block f_152544_ = reg("moss_block", new Block(soft(0.1f, SoundType.GRASS))); // MOSS_BLOCK
    /**
     * The real deepslate has hardness 3 and its own deepslate sound. This stub gives it 3.5, and
     * it uses the polished-deepslate sound for every deepslate block.
     */
    public static final Block f_152550_ = reg("deepslate", new RotatedPillarBlock(hard(3.5f, 6f, SoundType.POLISHED_DEEPSLATE))); // DEEPSLATE
    public static final Block f_152551_ = reg("cobbled_deepslate", new Block(hard(3.5f, 6f, SoundType.POLISHED_DEEPSLATE))); // COBBLED_DEEPSLATE
    public static final Block f_152555_ = reg("polished_deepslate", new Block(hard(3.5f, 6f, SoundType.POLISHED_DEEPSLATE))); // POLISHED_DEEPSLATE
    public static final Block f_152556_ = reg("polished_deepslate_stairs", new StairBlock(hard(3.5f, 6f, SoundType.POLISHED_DEEPSLATE))); // POLISHED_DEEPSLATE_STAIRS
    public static final Block f_152559_ = reg("deepslate_tiles", new Block(hard(3.5f, 6f, SoundType.POLISHED_DEEPSLATE))); // DEEPSLATE_TILES
    public static final Block f_152561_ = reg("deepslate_tile_slab", new SlabBlock(hard(3.5f, 6f, SoundType.POLISHED_DEEPSLATE))); // DEEPSLATE_TILE_SLAB
    public static final Block f_152562_ = reg("deepslate_tile_wall", new WallBlock(hard(3.5f, 6f, SoundType.POLISHED_DEEPSLATE).noOcclusion())); // DEEPSLATE_TILE_WALL
    public static final Block f_152575_ = reg("waxed_oxidized_cut_copper", new Block(hard(5f, 6f, SoundType.METAL))); // WAXED_OXIDIZED_CUT_COPPER
    public static final Block f_152578_ = reg("waxed_cut_copper", new Block(hard(5f, 6f, SoundType.METAL))); // WAXED_CUT_COPPER
    public static final Block f_152579_ = reg("waxed_oxidized_cut_copper_stairs", new StairBlock(hard(5f, 6f, SoundType.METAL))); // WAXED_OXIDIZED_CUT_COPPER_STAIRS
    public static final Block f_152582_ = reg("waxed_cut_copper_stairs", new StairBlock(hard(5f, 6f, SoundType.METAL))); // WAXED_CUT_COPPER_STAIRS
    public static final Block f_152587_ = reg("lightning_rod", new EndRodBlock(hard(3f, 6f, SoundType.METAL).noOcclusion())); // LIGHTNING_ROD
    public static final Block f_152589_ = reg("deepslate_bricks", new Block(hard(3.5f, 6f, SoundType.POLISHED_DEEPSLATE))); // DEEPSLATE_BRICKS
    public static final Block f_152593_ = reg("chiseled_deepslate", new Block(hard(3.5f, 6f, SoundType.POLISHED_DEEPSLATE))); // CHISELED_DEEPSLATE
    public static final Block f_152594_ = reg("cracked_deepslate_bricks", new Block(hard(3.5f, 6f, SoundType.POLISHED_DEEPSLATE))); // CRACKED_DEEPSLATE_BRICKS
    public static final Block f_152595_ = reg("cracked_deepslate_tiles", new Block(hard(3.5f, 6f, SoundType.POLISHED_DEEPSLATE))); // CRACKED_DEEPSLATE_TILES
    public static final Block f_152597_ = reg("smooth_basalt", new Block(hard(1.5f, 6f, SoundType.STONE))); // SMOOTH_BASALT
    public static final Block f_152598_ = reg("raw_iron_block", new Block(hard(5f, 6f, SoundType.METAL))); // RAW_IRON_BLOCK
    public static final Block f_220832_ = reg("mangrove_log", new RotatedPillarBlock(soft(2f, SoundType.WOOD))); // MANGROVE_LOG
    public static final Block f_220833_ = reg("mangrove_roots", new Block(soft(0.7f, SoundType.WOOD).noOcclusion())); // MANGROVE_ROOTS
    public static final Block f_220834_ = reg("muddy_mangrove_roots", new RotatedPillarBlock(hard(1.5f, 6f, SoundType.STONE))); // MUDDY_MANGROVE_ROOTS
    public static final Block f_220835_ = reg("stripped_mangrove_log", new RotatedPillarBlock(soft(2f, SoundType.WOOD))); // STRIPPED_MANGROVE_LOG
    public static final Block f_220836_ = reg("mangrove_wood", new RotatedPillarBlock(soft(2f, SoundType.WOOD))); // MANGROVE_WOOD
    public static final Block f_220838_ = reg("mangrove_leaves", new LeavesBlock(soft(0.2f, SoundType.GRASS).noOcclusion().randomTicks())); // MANGROVE_LEAVES
    public static final Block f_220843_ = reg("packed_mud", new Block(soft(1f, SoundType.MUD))); // PACKED_MUD
    public static final Block f_220844_ = reg("mud_bricks", new Block(hard(1.5f, 3f, SoundType.MUD))); // MUD_BRICKS
    public static final Block f_220845_ = reg("mud_brick_stairs", new StairBlock(hard(1.5f, 3f, SoundType.MUD))); // MUD_BRICK_STAIRS
    public static final Block f_220848_ = reg("mangrove_stairs", new StairBlock(soft(2f, SoundType.WOOD))); // MANGROVE_STAIRS
    public static final Block f_220851_ = reg("mangrove_slab", new SlabBlock(soft(2f, SoundType.WOOD))); // MANGROVE_SLAB
    public static final Block f_220852_ = reg("mangrove_fence", new FenceBlock(soft(2f, SoundType.WOOD).noOcclusion())); // MANGROVE_FENCE
    public static final Block f_220853_ = reg("mangrove_door", new DoorBlock(soft(2f, SoundType.WOOD).noOcclusion())); // MANGROVE_DOOR
    public static final Block f_220864_ = reg("mud", new Block(soft(0.5f, SoundType.MUD))); // MUD
    public static final Block f_220865_ = reg("mangrove_planks", new Block(soft(2f, SoundType.WOOD))); // MANGROVE_PLANKS
    public static final Block f_244299_ = reg("chiseled_bookshelf", new Block(soft(2f, SoundType.WOOD))); // CHISELED_BOOKSHELF
    public static final Block f_271115_ = reg("cherry_leaves", new LeavesBlock(soft(0.2f, SoundType.GRASS).noOcclusion().randomTicks())); // CHERRY_LEAVES
    public static final Block f_271169_ = reg("cherry_door", new DoorBlock(soft(2f, SoundType.WOOD).noOcclusion())); // CHERRY_DOOR
    public static final Block f_271170_ = reg("cherry_log", new RotatedPillarBlock(soft(2f, SoundType.WOOD))); // CHERRY_LOG
    public static final Block f_271197_ = reg("decorated_pot", new Block(soft(0f, SoundType.STONE).noOcclusion()).withShape(1, 0, 1, 15, 16, 15)); // DECORATED_POT
    public static final Block f_271206_ = reg("cherry_stairs", new StairBlock(soft(2f, SoundType.WOOD))); // CHERRY_STAIRS
    public static final Block f_271301_ = reg("cherry_slab", new SlabBlock(soft(2f, SoundType.WOOD))); // CHERRY_SLAB
    public static final Block f_271304_ = reg("cherry_planks", new Block(soft(2f, SoundType.WOOD))); // CHERRY_PLANKS
    public static final Block f_271445_ = reg("pink_petals", new BushBlock(plant())); // PINK_PETALS

    public static final Block AIR = f_50016_;
    public static final Block WATER = f_49990_;
    public static final Block LAVA = f_49991_;

    static {
        // Every tag filled here gets a fixed member list in code. In the game, block tags are
        // loaded from data packs, so a check against these tags here can give a different answer
        // than in the game for any block not listed.
        Block.addToTag(BlockTags.f_13106_, f_50001_, f_271170_, f_50004_, f_50043_, f_50002_, f_50014_, f_220832_, f_220836_, f_49999_, f_50000_, f_50012_, f_50009_, f_50007_, f_220835_, f_50010_, f_50044_, f_50005_);
        Block.addToTag(BlockTags.f_13035_, f_152470_, f_50052_, f_271115_, f_50055_, f_152471_, f_50053_, f_220838_, f_50050_, f_50051_);
        Block.addToTag(BlockTags.f_13029_, f_49993_, f_49992_);
        Block.addToTag(BlockTags.f_144274_, f_50546_, f_50493_, f_50440_, f_152544_, f_220864_, f_220834_, f_50599_);
        Block.addToTag(BlockTags.f_13061_, f_50334_, f_152550_, f_50228_, f_50122_, f_50069_, f_152496_);
        Block.addToTag(BlockTags.f_13076_, f_50083_);
        Block.addToTag(BlockTags.f_13087_, f_50683_, f_50684_);
        Block.addToTag(BlockTags.f_13089_, f_50109_, f_50105_, f_50106_, f_50103_, f_50101_, f_50107_, f_50097_, f_50102_, f_50099_, f_50096_, f_50042_, f_50100_, f_50104_, f_50108_, f_50041_, f_50098_);
        Block.addToTag(BlockTags.f_144279_, f_152499_, f_50125_, f_50127_);
        Block.addToTag(BlockTags.f_198156_, f_50302_, f_50298_, f_50299_, f_50296_, f_50294_, f_50300_, f_50290_, f_50295_, f_50292_, f_50288_, f_50293_, f_50301_, f_50352_, f_50287_, f_50291_);
    }
}
