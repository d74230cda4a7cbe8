/*
 * Registers the mod's entity types and supplies their attributes and spawn rules. Static fields
 * register the mobs, two cannonball projectiles and the sea king, and a static block registers one
 * ship entity type per ShipType into SHIPS. The class is subscribed to the mod event bus, so Forge
 * calls onAttributes and onSpawnPlacements, and both read the registered types through get().
 * Those reads depend on the registrations having run first, which init() or any other use of the
 * class triggers.
 */
package xyz.sysaro.roadtolaughtale.init;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

import xyz.sysaro.roadtolaughtale.entities.CaptainEntity;
import xyz.sysaro.roadtolaughtale.entities.Cp9Entity;
import xyz.sysaro.roadtolaughtale.entities.FrankyEntity;
import xyz.sysaro.roadtolaughtale.entities.GolDRogerEntity;
import xyz.sysaro.roadtolaughtale.entities.PoneglyphGuardianEntity;
import xyz.sysaro.roadtolaughtale.entities.RogerCrewEntity;
import xyz.sysaro.roadtolaughtale.entities.SeaKingEntity;
import xyz.sysaro.roadtolaughtale.entities.StoryNpcEntity;
import xyz.sysaro.roadtolaughtale.ship.CannonballEntity;
import xyz.sysaro.roadtolaughtale.ship.KairosekiCannonballEntity;
import xyz.sysaro.roadtolaughtale.ship.ShipEntity;
import xyz.sysaro.roadtolaughtale.ship.ShipType;

@Mod.EventBusSubscriber(modid = "roadtolaughtale", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RTLEntities {

    /**
     * Each chain starts from a constructor reference and a MobCategory and ends with a string
     * equal to the entry's registry name. The mobs use MONSTER or CREATURE, the projectiles and
     * ships use MISC, and the sea king uses WATER_CREATURE.
     */
    public static final RegistryObject<EntityType<GolDRogerEntity>> GOL_D_ROGER =
            RTLRegistry.ENTITIES.register("gol_d_roger", () -> EntityType.Builder
                    .m_20704_(GolDRogerEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.72f, 2.1f).m_20702_(12).m_20717_(2)
                    .m_20719_().m_20712_("gol_d_roger"));

    public static final RegistryObject<EntityType<PoneglyphGuardianEntity>> PONEGLYPH_GUARDIAN =
            RTLRegistry.ENTITIES.register("poneglyph_guardian", () -> EntityType.Builder
                    .m_20704_(PoneglyphGuardianEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8f, 2.4f).m_20702_(10).m_20717_(3)
                    .m_20719_().m_20712_("poneglyph_guardian"));

    public static final RegistryObject<EntityType<CaptainEntity>> CAPTAIN =
            RTLRegistry.ENTITIES.register("captain", () -> EntityType.Builder
                    .m_20704_(CaptainEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7f, 1.95f).m_20702_(12).m_20717_(2)
                    .m_20719_().m_20712_("captain"));

    public static final RegistryObject<EntityType<RogerCrewEntity>> ROGER_CREW =
            RTLRegistry.ENTITIES.register("roger_crew", () -> EntityType.Builder
                    .m_20704_(RogerCrewEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.68f, 1.95f).m_20702_(12).m_20717_(2)
                    .m_20719_().m_20712_("roger_crew"));

    public static final RegistryObject<EntityType<FrankyEntity>> FRANKY =
            RTLRegistry.ENTITIES.register("franky", () -> EntityType.Builder
                    .m_20704_(FrankyEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.8f, 2.5f).m_20702_(10).m_20717_(2)
                    .m_20719_().m_20712_("franky"));

    public static final RegistryObject<EntityType<StoryNpcEntity>> STORY_NPC =
            RTLRegistry.ENTITIES.register("story_npc", () -> EntityType.Builder
                    .m_20704_(StoryNpcEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6f, 1.95f).m_20702_(10).m_20717_(2)
                    .m_20719_().m_20712_("story_npc"));

    public static final RegistryObject<EntityType<Cp9Entity>> CP9_AGENT =
            RTLRegistry.ENTITIES.register("cp9_agent", () -> EntityType.Builder
                    .m_20704_(Cp9Entity::new, MobCategory.MONSTER)
                    .m_20699_(0.62f, 1.95f).m_20702_(12).m_20717_(2)
                    .m_20719_().m_20712_("cp9_agent"));

    /**
     * The explicit <CannonballEntity> type argument fixes the builder's entity type so the result
     * fits RegistryObject<EntityType<CannonballEntity>>. This chain, like the kairoseki cannonball
     * and the sea king, has no m_20719_ call, unlike the mob entries.
     */
    public static final RegistryObject<EntityType<CannonballEntity>> CANNONBALL =
            RTLRegistry.ENTITIES.register("cannonball", () -> EntityType.Builder
                    .<CannonballEntity>m_20704_(CannonballEntity::new, MobCategory.MISC)
                    .m_20699_(0.4f, 0.4f).m_20702_(8).m_20717_(2)
                    .m_20712_("cannonball"));

    public static final RegistryObject<EntityType<KairosekiCannonballEntity>> KAIROSEKI_CANNONBALL =
            RTLRegistry.ENTITIES.register("kairoseki_cannonball", () -> EntityType.Builder
                    .<KairosekiCannonballEntity>m_20704_(KairosekiCannonballEntity::new, MobCategory.MISC)
                    .m_20699_(0.4f, 0.4f).m_20702_(8).m_20717_(2)
                    .m_20712_("kairoseki_cannonball"));

    /**
     * This field must stay declared above the static block. Static initializers run in text order,
     * so the EnumMap must exist before the loop puts into it, or the first put throws a
     * NullPointerException.
     */
    public static final Map<ShipType, RegistryObject<EntityType<ShipEntity>>> SHIPS = new EnumMap<>(ShipType.class);

    static {
        // Each ship type registers as "ship_" plus its getId(); for example, an id of "sloop"
        // gives "ship_sloop". The lambda captures type, so every ShipEntity built for that
        // EntityType receives its own ShipType. The first builder values come from type.beam() and
        // type.deck() instead of constants, and the same name string is reused at the end of the
        // chain.
        for (ShipType type : ShipType.values()) {
            String name = "ship_" + type.getId();
            SHIPS.put(type, RTLRegistry.ENTITIES.register(name, () -> EntityType.Builder
                    .<ShipEntity>m_20704_((entityType, level) -> new ShipEntity(entityType, level, type),
                            MobCategory.MISC)
                    .m_20699_(type.beam(), type.deck())
                    .m_20702_(10).m_20717_(1)
                    .m_20719_().m_20712_(name)));
        }
    }

    public static final RegistryObject<EntityType<SeaKingEntity>> SEA_KING =
            RTLRegistry.ENTITIES.register("sea_king", () -> EntityType.Builder
                    .m_20704_(SeaKingEntity::new, MobCategory.WATER_CREATURE)
                    .m_20699_(2.6f, 2.0f).m_20702_(12).m_20717_(2)
                    .m_20712_("sea_king"));

    private RTLEntities() {
    }

    /**
     * Empty; calling it forces class initialization, which runs every registration above,
     * including the SHIPS loop.
     */
    public static void init() {
    }

    /**
     * Eight types get attribute maps here, each from its class's createAttributes() passed through
     * m_22265_; the cannonballs and ships get none from this handler.
     */
    @SubscribeEvent
    public static void onAttributes(EntityAttributeCreationEvent event) {
        event.put(GOL_D_ROGER.get(), GolDRogerEntity.createAttributes().m_22265_());
        event.put(PONEGLYPH_GUARDIAN.get(), PoneglyphGuardianEntity.createAttributes().m_22265_());
        event.put(ROGER_CREW.get(), RogerCrewEntity.createAttributes().m_22265_());
        event.put(CAPTAIN.get(), CaptainEntity.createAttributes().m_22265_());
        event.put(FRANKY.get(), FrankyEntity.createAttributes().m_22265_());
        event.put(STORY_NPC.get(), StoryNpcEntity.createAttributes().m_22265_());
        event.put(CP9_AGENT.get(), Cp9Entity.createAttributes().m_22265_());
        event.put(SEA_KING.get(), SeaKingEntity.createAttributes().m_22265_());
    }

    @SubscribeEvent
    public static void onSpawnPlacements(SpawnPlacementRegisterEvent event) {
        // Only the sea king gets a spawn placement. It must spawn in water, its height is read
        // from the MOTION_BLOCKING_NO_LEAVES heightmap, and SeaKingEntity.canSpawnNaturally
        // decides each attempt. REPLACE overrides any placement already registered for this type.
        event.register(SEA_KING.get(), SpawnPlacements.Type.IN_WATER,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SeaKingEntity::canSpawnNaturally,
                SpawnPlacementRegisterEvent.Operation.REPLACE);
    }
}
