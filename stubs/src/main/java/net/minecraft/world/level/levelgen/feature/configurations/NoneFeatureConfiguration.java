// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration (written from
// the mod's calls): no settings.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;

public class NoneFeatureConfiguration implements FeatureConfiguration {
    public static final NoneFeatureConfiguration f_67816_ = new NoneFeatureConfiguration(); // INSTANCE
    public static final NoneFeatureConfiguration INSTANCE = f_67816_;
    public static final Codec<NoneFeatureConfiguration> f_67815_ = Codec.unit(f_67816_); // CODEC
}
