/*
 * Sets up the mod when the loader constructs this class, all inside the constructor. It first
 * calls the static init methods for blocks, items, sounds, entities, quests, features, chunk
 * generators, creative tabs and game rules. It then binds the registries that need the mod event
 * bus and registers the ship, story and VFX networks. Next it registers the common and client
 * configs. Finally it puts the gameplay handlers on the Forge event bus, with a server-stopping
 * listener that clears ship and settlement caches.
 */
package xyz.sysaro.roadtolaughtale;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

import xyz.sysaro.roadtolaughtale.cinematic.CinematicRegistry;
import xyz.sysaro.roadtolaughtale.config.RTLClientConfig;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.fx.VfxNetwork;
import xyz.sysaro.roadtolaughtale.handlers.IslandStoryHandler;
import xyz.sysaro.roadtolaughtale.handlers.LaughTaleAccessHandler;
import xyz.sysaro.roadtolaughtale.handlers.OharaHandler;
import xyz.sysaro.roadtolaughtale.handlers.OmpWorldShrineHandler;
import xyz.sysaro.roadtolaughtale.handlers.PoneglyphHandler;
import xyz.sysaro.roadtolaughtale.handlers.RogerFightHandler;
import xyz.sysaro.roadtolaughtale.handlers.WorldGovernmentHandler;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.init.RTLChunkGenerators;
import xyz.sysaro.roadtolaughtale.init.RTLCreativeTabs;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.init.RTLFeatures;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.init.RTLQuests;
import xyz.sysaro.roadtolaughtale.init.RTLRegistry;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.life.LifeRegistry;
import xyz.sysaro.roadtolaughtale.life.Settlements;
import xyz.sysaro.roadtolaughtale.news.NewsRegistry;
import xyz.sysaro.roadtolaughtale.ship.ShipEntity;
import xyz.sysaro.roadtolaughtale.ship.ShipNetwork;
import xyz.sysaro.roadtolaughtale.story.StoryNetwork;

/**
 * Mod entry point: initialises registries, networking and configs, and
 * registers the gameplay event handlers.
 */
@Mod(RoadToLaughTale.MOD_ID)
public class RoadToLaughTale {
    public static final String MOD_ID = "roadtolaughtale";
    public static final Logger LOGGER = LogUtils.getLogger();

    public RoadToLaughTale() {
        // This is the mod-lifecycle bus, which only the registry calls below receive. The gameplay
        // handlers go on the separate MinecraftForge.EVENT_BUS instead.
        final IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        RTLBlocks.init();
        RTLItems.init();
        RTLSounds.init();
        RTLEntities.init();
        RTLQuests.init();
        RTLFeatures.init();
        RTLChunkGenerators.init();
        RTLCreativeTabs.init();
        RTLGameRules.init();

        // Unlike the init calls above, these registries, NewsRegistry, LifeRegistry and
        // CinematicRegistry are handed the mod bus.
        RTLRegistry.register(modBus);
        NewsRegistry.init(modBus);
        LifeRegistry.init(modBus);
        ShipNetwork.register();
        StoryNetwork.register();
        VfxNetwork.register();
        CinematicRegistry.init(modBus);

        // Forge loads a COMMON config on both sides, but a CLIENT config only on the physical
        // client.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, RTLConfig.SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, RTLClientConfig.SPEC);

        // Each handler is registered as an instance, so Forge subscribes its non-static
        // @SubscribeEvent methods.
        MinecraftForge.EVENT_BUS.register(new PoneglyphHandler());
        MinecraftForge.EVENT_BUS.register(new LaughTaleAccessHandler());
        MinecraftForge.EVENT_BUS.register(new RogerFightHandler());
        MinecraftForge.EVENT_BUS.register(new OmpWorldShrineHandler());
        MinecraftForge.EVENT_BUS.register(new WorldGovernmentHandler());
        MinecraftForge.EVENT_BUS.register(new OharaHandler());
        MinecraftForge.EVENT_BUS.register(new IslandStoryHandler());
        // The lambda's declared parameter type tells addListener which event to listen for.
        MinecraftForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
            ShipEntity.clearDeckHints();
            Settlements.clearCaches();
        }); // drop ship and settlement caches when the server stops
    }

    /**
     * Worked example: id("ship") yields the location roadtolaughtale:ship.
     */
    public static ResourceLocation id(String p) { return new ResourceLocation(MOD_ID, p); }
}
