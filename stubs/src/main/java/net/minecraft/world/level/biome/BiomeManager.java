// Stand-in for net.minecraft.world.level.biome.BiomeManager (written from the mod's calls): biome look-up of a
// level by position.
package net.minecraft.world.level.biome;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class BiomeManager {
    private final Function<BlockPos, Holder<Biome>> source;

    public BiomeManager(Function<BlockPos, Holder<Biome>> source) {
        this.source = source;
    }
}
