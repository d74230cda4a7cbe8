// Stand-in for net.minecraft.world.level.biome.BiomeSource (written from the mod's calls): which biome is where.
// f_47888_ reads {"type": "minecraft:fixed", "biome": id} (the kinds in TYPES).
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public abstract class BiomeSource {
    /** Codecs of the biome source kinds, by type id. */
    public static final Map<ResourceLocation, Codec<? extends BiomeSource>> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put(new ResourceLocation("minecraft", "fixed"), FixedBiomeSource.CODEC);
    }

    public static final Codec<BiomeSource> f_47888_ = Codec.STRING.xmap(ResourceLocation::new, ResourceLocation::toString)
            .dispatch("type", BiomeSource::typeId, TYPES::get); // CODEC

    /** The type id this source is written with. */
    public abstract ResourceLocation typeId();

    /** getNoiseBiome: the biome at quart coordinates (block / 4). */
    public abstract Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler);
}
