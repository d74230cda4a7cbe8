// Stand-in for net.minecraft.util.RandomSource (written from the mod's calls): a random number source,
// backed by java.util.Random (so a seeded source is deterministic).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** create: a source seeded from the clock. */
    static RandomSource m_216327_() { return new Simple(new Random().nextLong()); }
    /** create(seed): a deterministic source. */
    static RandomSource m_216335_(long seed) { return new Simple(seed); }
    static RandomSource create() { return m_216327_(); }
    static RandomSource create(long seed) { return m_216335_(seed); }

    int m_188502_(); // nextInt
    int m_188503_(int bound); // nextInt(bound)
    long m_188505_(); // nextLong
    boolean m_188499_(); // nextBoolean
    float m_188501_(); // nextFloat
    double m_188500_(); // nextDouble
    double m_188583_(); // nextGaussian

    default int nextInt(int bound) { return m_188503_(bound); }
    default float nextFloat() { return m_188501_(); }
    default double nextDouble() { return m_188500_(); }
    default boolean nextBoolean() { return m_188499_(); }

    /** The plain implementation over java.util.Random. */
    final class Simple implements RandomSource {
        private final Random random;

        public Simple(long seed) { this.random = new Random(seed); }

        @Override public int m_188502_() { return random.nextInt(); }
        @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        @Override public long m_188505_() { return random.nextLong(); }
        @Override public boolean m_188499_() { return random.nextBoolean(); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public double m_188583_() { return random.nextGaussian(); }
    }
}
