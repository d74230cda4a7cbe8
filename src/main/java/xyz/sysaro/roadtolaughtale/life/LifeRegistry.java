/*
 * Declares the deferred registers for the townsfolk entity type and its items. init attaches them,
 * two listeners and a common config file to the mod bus. init is synchronized and guarded by
 * ready, so repeated calls register nothing twice, and ready() reports whether it has run.
 * onAttributes supplies the townsfolk attributes from TownsfolkEntity.createAttributes.
 * onCreativeTabs puts the spawn egg and the coin into two tabs.
 */
package xyz.sysaro.roadtolaughtale.life;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LifeRegistry {
    private LifeRegistry() {
    }

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "roadtolaughtale");

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "roadtolaughtale");

    /**
     * The builder supplier runs only when ENTITY_TYPES fires on the mod bus, so TOWNSFOLK.get() is
     * usable only after init has registered it.
     */
    public static final RegistryObject<EntityType<TownsfolkEntity>> TOWNSFOLK =
            ENTITY_TYPES.register("townsfolk", () -> EntityType.Builder
                    .<TownsfolkEntity>m_20704_(TownsfolkEntity::new, MobCategory.MISC)
                    .m_20699_(0.6f, 1.95f)
                    .m_20702_(10)
                    .m_20717_(3)
                    .m_20712_("townsfolk"));

    public static final RegistryObject<Item> BERRY_COIN = ITEMS.register("berry_coin", BerryCoinItem::new);
    public static final RegistryObject<Item> PARCEL = ITEMS.register("parcel", ParcelItem::new);

    /**
     * The egg takes the RegistryObject rather than the built type, so it can be created in the
     * same registration pass as the entity.
     */
    public static final RegistryObject<Item> TOWNSFOLK_SPAWN_EGG = ITEMS.register("townsfolk_spawn_egg",
            () -> new ForgeSpawnEggItem(TOWNSFOLK, 0xD9A441, 0x2F5D8A, new Item.Properties()));

    private static volatile boolean ready;

    public static synchronized void init(IEventBus modBus) {
        if (ready) {
            return;
        }
        ENTITY_TYPES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(LifeRegistry::onAttributes);
        modBus.addListener(LifeRegistry::onCreativeTabs);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, LifeConfig.SPEC, "roadtolaughtale-life.toml");
        // Set last, so ready() turns true only after every registration call above has returned.
        ready = true;
    }

    public static boolean ready() {
        return ready;
    }

    private static void onAttributes(EntityAttributeCreationEvent event) {
        event.put(TOWNSFOLK.get(), TownsfolkEntity.createAttributes().m_22265_());
    }

    private static void onCreativeTabs(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.f_256731_) {
            event.accept(TOWNSFOLK_SPAWN_EGG);
        } else if (event.getTabKey() == CreativeModeTabs.f_256968_) {
            event.accept(BERRY_COIN);
        }
    }
}
