// Stand-in for net.minecraft.world.level.biome.Climate (written from the mod's calls): climate sampling for
// biome choice (one seeded sampler per world).
package net.minecraft.world.level.biome;

public class Climate {
    public static class Sampler {
        private final long seed;

        public Sampler(long seed) {
            this.seed = seed;
        }

        public long seed() { return seed; }
    }
}
