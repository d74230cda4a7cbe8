// Stand-in for net.minecraftforge.registries.ForgeRegistries (written from the mod's calls): Forge views of the vanilla registries.
package net.minecraftforge.registries;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Only seven registries are exposed here, whereas Forge's ForgeRegistries holds many more.
 */
public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = RegistryManager.get(Registries.BLOCK);
    public static final IForgeRegistry<Item> ITEMS = RegistryManager.get(Registries.f_256913_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = RegistryManager.get(Registries.ENTITY_TYPE);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = RegistryManager.get(Registries.BLOCK_ENTITY_TYPE);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = RegistryManager.get(Registries.SOUND_EVENT);
    public static final IForgeRegistry<Feature<?>> FEATURES = RegistryManager.get(Registries.FEATURE);
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = RegistryManager.get(Registries.PARTICLE_TYPE);
}
