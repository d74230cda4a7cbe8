// Stand-in for net.minecraft.world.level.biome.FixedBiomeSource: the same biome everywhere.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class FixedBiomeSource extends BiomeSource {
    public static final Codec<FixedBiomeSource> CODEC = Codec.STRING.fieldOf("biome")
            .xmap(id -> new FixedBiomeSource(Biomes.holder(Biomes.key(id))), FixedBiomeSource::biomeId).codec();

    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    private String biomeId() {
        // A holder with no key is saved here as "minecraft:plains"; the game's codec writes out
        // the biome itself instead.
        return biome.m_203543_().map(ResourceKey::location).map(ResourceLocation::toString).orElse("minecraft:plains");
    }

    @Override public ResourceLocation typeId() { return new ResourceLocation("minecraft", "fixed"); }
    @Override public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) { return biome; }
}
