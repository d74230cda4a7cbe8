// Stand-in for net.minecraft.tags.BiomeTags (written from the mod's calls): the vanilla biome tags the mod names.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    private static final ResourceKey<Registry<Biome>> BIOME = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "worldgen/biome"));
    private static TagKey<Biome> tag(String name) { return TagKey.m_203882_(BIOME, new ResourceLocation("minecraft", name)); }

    public static final TagKey<Biome> f_207602_ = tag("is_deep_ocean"); // IS_DEEP_OCEAN
    public static final TagKey<Biome> f_207603_ = tag("is_ocean"); // IS_OCEAN
    public static final TagKey<Biome> f_207605_ = tag("is_river"); // IS_RIVER
}
