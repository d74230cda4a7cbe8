/*
 * Creates one Forge DeferredRegister per kind of content, all under the "roadtolaughtale"
 * namespace, and attaches them to an event bus. Other classes add entries to these registers from
 * their own static initializers; the only entry added here is the ocean_bias density function
 * type. register(bus) hands all ten registers to the bus so Forge creates their entries during its
 * registry events.
 */
package xyz.sysaro.roadtolaughtale.init;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.world.ocean.OceanBiasFunction;
import xyz.pixelatedw.mineminenomi.api.WyRegistry;
import xyz.pixelatedw.mineminenomi.api.quests.QuestId;

/** Mod registries: blocks, items, entities, sounds, world gen, etc. */
public final class RTLRegistry {

    /**
     * A new register needs the same namespace string so its entries stay under this mod's ids.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "roadtolaughtale");

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "roadtolaughtale");

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "roadtolaughtale");

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "roadtolaughtale");

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "roadtolaughtale");

    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(ForgeRegistries.FEATURES, "roadtolaughtale");

    /**
     * This register and the next two take vanilla Registries keys instead of ForgeRegistries
     * entries.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.f_279569_, "roadtolaughtale");

    public static final DeferredRegister<Codec<? extends ChunkGenerator>> CHUNK_GENERATORS =
            DeferredRegister.create(Registries.f_256783_, "roadtolaughtale");

    public static final DeferredRegister<Codec<? extends DensityFunction>> DENSITY_FUNCTION_TYPES =
            DeferredRegister.create(Registries.f_256746_, "roadtolaughtale");

    /** Custom density functions (registered against the density-function-type registry). */
    static {
        // The receiver OceanBiasFunction.CODEC is read as soon as this block runs, so
        // OceanBiasFunction initializes together with this class; only the method call waits for
        // the supplier. The block must stay below DENSITY_FUNCTION_TYPES, since a static
        // initializer cannot use a field declared after it.
        DENSITY_FUNCTION_TYPES.register("ocean_bias", OceanBiasFunction.CODEC::f_216232_);
    }

    /**
     * Uses the quest registry key from the WyRegistry library, and RTLQuests fills it.
     */
    public static final DeferredRegister<QuestId<?>> QUESTS =
            DeferredRegister.create(WyRegistry.Keys.QUESTS, "roadtolaughtale");

    /**
     * No instances; only the static registers are used.
     */
    private RTLRegistry() {
    }

    /**
     * Only entries already added when a registry event fires get created, so RTLQuests.init() and
     * RTLSounds.init() need to run before that point or their quests and sounds are left out.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        ENTITIES.register(bus);
        SOUNDS.register(bus);
        FEATURES.register(bus);
        CREATIVE_TABS.register(bus);
        CHUNK_GENERATORS.register(bus);
        DENSITY_FUNCTION_TYPES.register(bus);
        QUESTS.register(bus);
    }
}
