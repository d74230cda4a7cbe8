// Stand-in for net.minecraft.world.level.biome.Biomes (written from the mod's calls): biome keys, and the biome
// values behind them (made on first use, with a climate guessed from the name).
package net.minecraft.world.level.biome;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;

public class Biomes {
    public static final ResourceKey<Registry<Biome>> REGISTRY = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "worldgen/biome"));
    private static final Map<ResourceKey<Biome>, Holder<Biome>> HOLDERS = new ConcurrentHashMap<>();

    public static final ResourceKey<Biome> f_48215_ = key("mushroom_fields"); // MUSHROOM_FIELDS
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> OCEAN = key("ocean");

    public static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(REGISTRY, name.contains(":") ? new ResourceLocation(name) : new ResourceLocation("minecraft", name));
    }

    /** The biome of that key (one holder per key); ocean and river biomes join the vanilla biome tags. */
    public static Holder<Biome> holder(ResourceKey<Biome> key) {
        return HOLDERS.computeIfAbsent(key, k -> {
            String name = k.location().getPath();
            if (name.contains("ocean")) BiomeTags.f_207603_.add(k);
            if (name.contains("deep_") && name.contains("ocean")) BiomeTags.f_207602_.add(k);
            if (name.contains("river")) BiomeTags.f_207605_.add(k);
            return new Holder.Reference<>(k, climateFor(name));
        });
    }

    private static Biome climateFor(String name) {
        if (name.contains("frozen") || name.contains("snowy") || name.contains("ice") || name.contains("cold")) return new Biome(0.0F, 0.5F);
        if (name.contains("desert") || name.contains("badlands") || name.contains("savanna") || name.contains("nether")) return new Biome(2.0F, 0.0F);
        if (name.contains("ocean") || name.contains("river")) return new Biome(0.5F, 0.5F);
        return new Biome(0.8F, 0.4F);
    }
}
