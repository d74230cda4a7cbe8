// Stand-in for net.minecraft.tags.DamageTypeTags (written from the mod's calls): the vanilla damage type tags the mod names.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "damage_type"));
    private static TagKey<DamageType> tag(String name) { return TagKey.m_203882_(DAMAGE_TYPE, new ResourceLocation("minecraft", name)); }

    public static final TagKey<DamageType> f_268415_ = tag("is_explosion"); // IS_EXPLOSION
    public static final TagKey<DamageType> f_268549_ = tag("is_fall"); // IS_FALL
    public static final TagKey<DamageType> f_268581_ = tag("is_drowning"); // IS_DROWNING
    public static final TagKey<DamageType> f_268738_ = tag("bypasses_invulnerability"); // BYPASSES_INVULNERABILITY
    public static final TagKey<DamageType> f_268745_ = tag("is_fire"); // IS_FIRE
}
