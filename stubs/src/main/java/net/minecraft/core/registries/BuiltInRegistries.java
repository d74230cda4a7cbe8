// Stand-in for net.minecraft.core.registries.BuiltInRegistries (written from the mod's calls): the registries by kind.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;

public class BuiltInRegistries {
    /**
     * A plain registry: an unknown id gives null, where Minecraft's defaulted block registry gives
     * air.
     */
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = Registry.of(Registries.BLOCK);
    public static final Registry<net.minecraft.world.level.block.Block> f_256975_ = BLOCK; // BLOCK
    public static final Registry<net.minecraft.world.item.Item> ITEM = Registry.of(Registries.f_256913_);
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = Registry.of(Registries.ENTITY_TYPE);
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = Registry.of(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = Registry.of(Registries.SOUND_EVENT);
    public static final Registry<net.minecraft.world.level.levelgen.feature.Feature<?>> FEATURE = Registry.of(Registries.FEATURE);
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = Registry.of(Registries.PARTICLE_TYPE);
}
