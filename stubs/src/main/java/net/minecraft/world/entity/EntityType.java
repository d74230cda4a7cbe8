// Stand-in for net.minecraft.world.entity.EntityType (written from the mod's calls): an entity kind with its factory,
// category and size; the vanilla kinds the mod names are registered as "minecraft:..." in BuiltInRegistries.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level); // create
    }

    public static final EntityType<ArmorStand> ARMOR_STAND = reg("armor_stand", Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC).m_20699_(0.5F, 1.975F));
    public static final EntityType<Boat> f_20552_ = reg("boat", Builder.<Boat>m_20704_(Boat::new, MobCategory.MISC).m_20699_(1.375F, 0.5625F)); // BOAT
    public static final EntityType<Display.BlockDisplay> f_268573_ = reg("block_display", Builder.<Display.BlockDisplay>m_20704_(Display.BlockDisplay::new, MobCategory.MISC).m_20699_(0.0F, 0.0F)); // BLOCK_DISPLAY
    public static final EntityType<FireworkRocketEntity> FIREWORK_ROCKET = reg("firework_rocket", Builder.<FireworkRocketEntity>m_20704_(FireworkRocketEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    /**
     * Minecraft builds the fishing bobber type with createNothing and noSummon, so its create
     * gives null there; this stub attaches FishingHook::new and leaves summon on, so create
     * returns a new hook.
     */
    public static final EntityType<FishingHook> FISHING_BOBBER = reg("fishing_bobber", Builder.<FishingHook>m_20704_(FishingHook::new, MobCategory.MISC).m_20698_().m_20699_(0.25F, 0.25F));
    public static final EntityType<ItemEntity> ITEM = reg("item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<LightningBolt> f_20465_ = reg("lightning_bolt", Builder.<LightningBolt>m_20704_(LightningBolt::new, MobCategory.MISC).m_20698_().m_20699_(0.0F, 0.0F)); // LIGHTNING_BOLT
    public static final EntityType<Parrot> f_20508_ = reg("parrot", Builder.<Parrot>m_20704_(Parrot::new, MobCategory.CREATURE).m_20699_(0.5F, 0.9F)); // PARROT
    public static final EntityType<ThrownPotion> POTION = reg("potion", Builder.<ThrownPotion>m_20704_(ThrownPotion::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<Zombie> ZOMBIE = reg("zombie", Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    public static final EntityType<Villager> f_20492_ = reg("villager", Builder.<Villager>m_20704_(Villager::new, MobCategory.MISC).m_20699_(0.6F, 1.95F)); // VILLAGER
    /** Players are made by the server on login, never by this factory. */
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = reg("player", Builder.<net.minecraft.world.entity.player.Player>m_20710_(MobCategory.MISC).m_20698_().m_20699_(0.6F, 1.8F));

    private static <T extends Entity> EntityType<T> reg(String name, Builder<T> builder) {
        return BuiltInRegistries.ENTITY_TYPE.register(new ResourceLocation("minecraft", name), builder.m_20712_(name));
    }

    @Nullable private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize, summon, fireImmune;
    private final int trackingRange, updateInterval;
    private final String name;

    public EntityType(@Nullable EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon, boolean fireImmune,
                      EntityDimensions dimensions, int trackingRange, int updateInterval, String name) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.summon = summon;
        this.fireImmune = fireImmune;
        this.dimensions = dimensions;
        this.trackingRange = trackingRange;
        this.updateInterval = updateInterval;
        this.name = name;
    }

    /** create: a new entity of this type in the level (null for a type without a factory). */
    @Nullable
    public T m_20615_(Level level) {
        // Unlike Minecraft, this create skips the check of the level's enabled feature flags that
        // makes the real method return null for a disabled type.
        return factory == null ? null : factory.m_20721_(this, level);
    }

    public EntityDimensions m_20680_() { return dimensions; } // getDimensions
    public MobCategory m_20674_() { return category; } // getCategory
    public boolean m_20672_() { return fireImmune; } // fireImmune
    public boolean m_20584_() { return serialize; } // canSerialize
    /**
     * No kind here sets a tracking range, so every kind gets the builder default of 5, while
     * Minecraft sets one per kind, such as 32 for players and 8 for zombies.
     */
    public int m_20681_() { return trackingRange; } // clientTrackingRange

    public String m_20675_() { // getDescriptionId
        ResourceLocation key = m_20613_(this);
        return key == null ? "entity.minecraft." + name : "entity." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
    }

    public Component m_20676_() { return Component.m_237115_(m_20675_()); } // getDescription

    @Nullable
    public static ResourceLocation m_20613_(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); } // getKey

    public static Optional<EntityType<?>> m_20632_(String id) { // byString
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return Optional.ofNullable(rl == null ? null : BuiltInRegistries.ENTITY_TYPE.get(rl));
    }

    /** create(tag, level): the entity named by the tag's "id", loaded from the tag. */
    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        return m_20632_(tag.m_128461_("id")).map(t -> t.m_20615_(level)).map(e -> { e.m_20258_(tag); return e; });
    }

    /** loadEntityRecursive: the entity and its saved passengers (riding it), each passed through the function. */
    @Nullable
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> fn) {
        // An exception while creating or loading one entity propagates from here, whereas
        // Minecraft's loadEntityRecursive catches runtime exceptions in that step, logs them and
        // treats the entity as absent.
        Entity entity = m_20642_(tag, level).map(fn).orElse(null);
        if (entity == null) return null;
        if (tag.m_128425_("Passengers", 9)) {
            ListTag list = tag.m_128437_("Passengers", 10);
            for (int i = 0; i < list.size(); i++) {
                Entity p = m_20645_(list.m_128728_(i), level, fn);
                if (p != null) p.m_7998_(entity, true);
            }
        }
        return entity;
    }

    @Override public String toString() { ResourceLocation key = m_20613_(this); return key == null ? name : key.toString(); }

    public static class Builder<T extends Entity> {
        @Nullable private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true, summon = true, fireImmune;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private int trackingRange = 5, updateInterval = 3;

        private Builder(@Nullable EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); } // of
        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) { return new Builder<>(null, category); } // createNothing
        public Builder<T> m_20699_(float width, float height) { dimensions = EntityDimensions.m_20395_(width, height); return this; } // sized
        public Builder<T> m_20702_(int range) { trackingRange = range; return this; } // clientTrackingRange
        public Builder<T> m_20717_(int interval) { updateInterval = interval; return this; } // updateInterval
        public Builder<T> m_20719_() { fireImmune = true; return this; } // fireImmune
        public Builder<T> m_20698_() { serialize = false; return this; } // noSave

        public EntityType<T> m_20712_(String name) { // build
            return new EntityType<>(factory, category, serialize, summon, fireImmune, dimensions, trackingRange, updateInterval, name);
        }
    }
}
