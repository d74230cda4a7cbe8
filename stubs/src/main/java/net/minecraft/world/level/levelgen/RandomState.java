// Stand-in for net.minecraft.world.level.levelgen.RandomState (written from the mod's calls): the per-world
// seeded noise state of a generator (here: the seed and a climate sampler).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public class RandomState {
    private final long seed;
    private final Climate.Sampler sampler;

    public RandomState(long seed) {
        this.seed = seed;
        this.sampler = new Climate.Sampler(seed);
    }

    public Climate.Sampler m_224579_() { return sampler; } // sampler
    public long seed() { return seed; }
}
