// Stand-in for net.minecraft.util.RandomSource (written from the mod's calls): a random number source,
// backed by java.util.Random (so a seeded source is deterministic).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** create: a source seeded from the clock, or, when the system property rtl.seed is set (tests), from a
     *  sequence that property seeds, so a run can be repeated. */
    static RandomSource m_216327_() { return new Simple(Seeds.NEXT.nextLong()); }
    /** create(seed): a deterministic source. */
    static RandomSource m_216335_(long seed) { return new Simple(seed); }
    static RandomSource create(long seed) { return m_216335_(seed); }

    int m_188503_(int bound); // nextInt(bound)
    long m_188505_(); // nextLong
    boolean m_188499_(); // nextBoolean
    float m_188501_(); // nextFloat
    double m_188500_(); // nextDouble
    double m_188583_(); // nextGaussian

    default int nextInt(int bound) { return m_188503_(bound); }

    /** The plain implementation over java.util.Random. */
    final class Simple implements RandomSource {
        private final Random random;

        public Simple(long seed) { this.random = new Random(seed); }

        @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        @Override public long m_188505_() { return random.nextLong(); }
        @Override public boolean m_188499_() { return random.nextBoolean(); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public double m_188583_() { return random.nextGaussian(); }
    }

    final class Seeds {
        static final Random NEXT = Long.getLong("rtl.seed") == null ? new Random() : new Random(Long.getLong("rtl.seed"));
    }
}
