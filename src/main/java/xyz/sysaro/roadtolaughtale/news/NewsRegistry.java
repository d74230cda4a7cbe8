/*
 * Declares the deferred registers for the newspaper item and the `news_coo` entity type. `init`
 * attaches them to the mod event bus along with the attribute and creative-tab listeners, and
 * registers the COMMON config file that `NewsConfig` reads. The `initialized` flag it sets is what
 * `ready()` reports, and `NewsHooks` checks that before doing any work.
 */
package xyz.sysaro.roadtolaughtale.news;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import xyz.sysaro.roadtolaughtale.init.RTLCreativeTabs;

/**
 * Registries of the news feature: items and entities, plus its config.
 */
public final class NewsRegistry {

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "roadtolaughtale");
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "roadtolaughtale");

    public static final RegistryObject<Item> NEWSPAPER = ITEMS.register("newspaper", NewspaperItem::new);

    /**
     * Builds a 0.7 by 0.7 entity of the MISC category.
     */
    public static final RegistryObject<EntityType<NewsCooEntity>> NEWS_COO = ENTITIES.register("news_coo",
            () -> EntityType.Builder.<NewsCooEntity>m_20704_(NewsCooEntity::new, MobCategory.MISC)
                    .m_20699_(0.7F, 0.7F)
                    .m_20702_(8)
                    .m_20717_(2)
                    .m_20719_()
                    .m_20712_("news_coo"));

    /**
     * Set once, by the first `init` call.
     */
    private static boolean initialized = false;

    private NewsRegistry() {}

    public static void init(IEventBus modBus) {
        // A second call returns at once, so the registers, listeners and config are attached at
        // most once.
        if (initialized) return;
        initialized = true;

        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(NewsRegistry::onAttributes);
        modBus.addListener(NewsRegistry::onCreativeTab);

        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, NewsConfig.SPEC,
                "roadtolaughtale-news.toml");
    }

    /** False until init has run: handlers bail out. */
    public static boolean ready() {
        return initialized;
    }

    private static void onAttributes(EntityAttributeCreationEvent event) {
        // The type needs attributes from `createAttributes` before it can spawn, which is why this
        // listener is added in `init`.
        event.put(NEWS_COO.get(), NewsCooEntity.createAttributes().m_22265_());
    }

    private static void onCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Only the mod's main creative tab gets the newspaper.
        if (event.getTabKey().equals(RTLCreativeTabs.MAIN.getKey())) {
            event.accept(NEWSPAPER);
        }
    }
}
