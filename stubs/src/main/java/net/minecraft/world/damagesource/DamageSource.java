// Stand-in for net.minecraft.world.damagesource.DamageSource (written from the mod's calls): one hit's damage type,
// the entity responsible (getEntity) and the one that touched (getDirectEntity, e.g. the arrow).
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final ResourceKey<DamageType> key;
    private final DamageType type;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;
    @Nullable private final Vec3 position;

    public DamageSource(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing, @Nullable Vec3 position) {
        this.key = key;
        // A key missing from DamageTypes.TYPES gets a tagless fallback type here, while vanilla
        // takes an already registered type holder instead.
        this.type = DamageTypes.TYPES.getOrDefault(key, new DamageType(key.location().getPath(), 0.1F, java.util.Set.of()));
        this.directEntity = direct;
        this.causingEntity = causing;
        this.position = position;
    }

    public DamageSource(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) { this(key, direct, causing, null); }
    public DamageSource(ResourceKey<DamageType> key, @Nullable Entity entity) { this(key, entity, entity); }
    public DamageSource(ResourceKey<DamageType> key) { this(key, null, null); }

    @Nullable public Entity m_7639_() { return causingEntity; } // getEntity
    @Nullable public Entity m_7640_() { return directEntity; } // getDirectEntity
    public Entity getEntity() { return m_7639_(); }
    public ResourceKey<DamageType> key() { return key; }

    /** is(TagKey): whether this damage type is in the damage-type tag (matched by the tag's path, e.g. "is_fire"). */
    public boolean m_269533_(TagKey<DamageType> tag) { return tag != null && type.tags().contains(tag.location().getPath()); }
    public boolean m_276093_(ResourceKey<DamageType> other) { return key.equals(other); } // is
    /**
     * Only the tag path is compared, so namespaces are ignored, while vanilla checks the full tag
     * key.
     */
    public boolean is(TagKey<DamageType> tag) { return m_269533_(tag); }
    public boolean is(ResourceKey<DamageType> other) { return m_276093_(other); }
    public boolean hasTag(String tagPath) { return type.tags().contains(tagPath); }

    public boolean m_19390_() { // isCreativePlayer
        return causingEntity instanceof Player p && p.m_150110_().f_35937_;
    }

    @Override public String toString() { return "DamageSource (" + type.msgId() + ")"; }
}
