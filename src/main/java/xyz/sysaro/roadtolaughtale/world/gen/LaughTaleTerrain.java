/*
 * Defines the island chain as pure functions of coordinates, with islands every 6000 blocks along
 * X at Z 0. surfaceY gives a column's top height from a radial profile plus value noise, and
 * blockAt maps a position to a block using that height. Nothing is cached, so chunks and the
 * decorator recompute the same heights anywhere, at the cost of repeated work. noise, hashUnit and
 * hash01 all build on hash.
 */
package xyz.sysaro.roadtolaughtale.world.gen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Canonical block authority for the Laugh Tale island chain. Returning a block at any
 * single coordinate lets adjacent chunks reconstruct one seamless land/sea boundary.
 */
public final class LaughTaleTerrain {
    public static final int MIN_Y = 0;
    public static final int HEIGHT = 256;
    public static final int SEA_LEVEL = 62;
    /**
     * OCEAN_FLOOR is 46. The land profile reaches that height at ISLAND_RADIUS+40 = 158, where
     * surfaceY switches to open sea floor.
     */
    public static final int OCEAN_FLOOR = SEA_LEVEL - 16;
    public static final int ISLAND_RADIUS = 118;
    public static final int PEAK_RADIUS = 26;
    public static final int PEAK_HEIGHT = 112;

    private static final BlockState BEDROCK = Blocks.f_50752_.m_49966_();
    private static final BlockState DEEPSLATE = Blocks.f_152550_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState ANDESITE = Blocks.f_50334_.m_49966_();
    private static final BlockState DIRT = Blocks.f_50493_.m_49966_();
    private static final BlockState GRASS = Blocks.f_50440_.m_49966_();
    private static final BlockState SAND = Blocks.f_49992_.m_49966_();
    private static final BlockState GRAVEL = Blocks.f_49994_.m_49966_();
    private static final BlockState WATER = Blocks.f_49990_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    private LaughTaleTerrain() {}

    public static int centerX(int index) { return index * 6000; }
    public static int centerZ(int index) { return 0; }

    public static int islandIndexFor(int worldX) {
        // Rounds to the nearest island: x 2999 gives 0 and x 3000 gives 1, and floorDiv makes x
        // -3001 give -1 rather than 0.
        return Math.floorDiv(worldX + 3000, 6000);
    }

    public static int surfaceY(int worldX, int worldZ) {
        int index = islandIndexFor(worldX);
        double dx = worldX - centerX(index);
        double dz = worldZ - centerZ(index);
        double r = Math.sqrt(dx * dx + dz * dz);
        if (r > ISLAND_RADIUS + 40)
            return OCEAN_FLOOR + (int) (3 * noise(worldX, worldZ, 0.06));

        double base = profile(r);
        double detail = 6.0 * noise(worldX, worldZ, 0.035)
                + 2.5 * noise(worldX + 8000, worldZ - 8000, 0.11);
        // Noise detail fades linearly from full strength at the center to none at r 138.
        double falloff = Math.max(0.0, 1.0 - r / (ISLAND_RADIUS + 20));
        double h = base + detail * falloff;
        return (int) Math.round(h);
    }

    private static double profile(double r) {
        // Smoothstep bands meet at their ends, so heights are continuous: 112 at the center, 88 at
        // 26, 76 at 62, 66 at 96, 58 at 118 and 46 at 158.
        if (r <= PEAK_RADIUS) {
            double t = r / PEAK_RADIUS;
            return PEAK_HEIGHT - 24.0 * smooth(t);
        }
        if (r <= 62) {
            double t = (r - PEAK_RADIUS) / 36.0;
            return 88.0 - 12.0 * smooth(t);
        }
        if (r <= 96) {
            double t = (r - 62) / 34.0;
            return 76.0 - 10.0 * smooth(t);
        }
        if (r <= ISLAND_RADIUS) {
            double t = (r - 96) / 22.0;
            return 66.0 - 8.0 * smooth(t);
        }
        double t = Math.min(1.0, (r - ISLAND_RADIUS) / 40.0);
        return 58.0 - 12.0 * smooth(t);
    }

    private static double smooth(double t) {
        // Clamped smoothstep 3t²−2t³, flat at t 0 and t 1.
        t = Math.max(0.0, Math.min(1.0, t));
        return t * t * (3.0 - 2.0 * t);
    }

    public static BlockState blockAt(int worldX, int y, int worldZ) {
        // The checks run in order and the first match wins: bedrock at y 0 or below, then water up
        // to SEA_LEVEL or air above the surface, then DEEPSLATE below y 30, then layers by depth.
        if (y <= MIN_Y) return BEDROCK;
        int surface = surfaceY(worldX, worldZ);
        if (y > surface) return y <= SEA_LEVEL ? WATER : AIR;
        int depth = surface - y;
        if (y < MIN_Y + 30) return DEEPSLATE;
        if (depth > 6) return STONE;
        // Ground from 92 up is capped with ANDESITE. Surfaces up to 65 become beaches, with sand
        // to depth 3 and gravel at 4 and 5.
        if (surface >= 92) return depth == 0 ? ANDESITE : STONE;
        if (surface <= SEA_LEVEL + 3) {
            return depth <= 3 ? SAND : (depth <= 5 ? GRAVEL : STONE);
        }
        if (isCliff(worldX, worldZ, surface)) return depth == 0 ? STONE : STONE;
        // Ordinary ground has grass on top, dirt to depth 4 and stone at depths 5 and 6.
        if (depth == 0) return GRASS;
        return depth <= 4 ? DIRT : STONE;
    }

    private static boolean isCliff(int worldX, int worldZ, int surface) {
        int a = surfaceY(worldX + 1, worldZ);
        int b = surfaceY(worldX - 1, worldZ);
        int c = surfaceY(worldX, worldZ + 1);
        int d = surfaceY(worldX, worldZ - 1);
        int max = Math.max(Math.max(Math.abs(a - surface), Math.abs(b - surface)),
                Math.max(Math.abs(c - surface), Math.abs(d - surface)));
        // A column counts as a cliff when any of its four neighbors differs in height by 4 or
        // more.
        return max >= 4;
    }

    /** Smooth deterministic value noise in [-1, 1], defined for every canonical coordinate. */
    public static double noise(int x, int z, double scale) {
        // Blends the hashUnit values at the four lattice corners around (x·scale, z·scale), eased
        // by smooth. As a weighted average of values in [-1, 1], the result stays in that range.
        double sx = x * scale;
        double sz = z * scale;
        int x0 = (int) Math.floor(sx);
        int z0 = (int) Math.floor(sz);
        double fx = smooth(sx - x0);
        double fz = smooth(sz - z0);
        double n00 = hashUnit(x0, z0);
        double n10 = hashUnit(x0 + 1, z0);
        double n01 = hashUnit(x0, z0 + 1);
        double n11 = hashUnit(x0 + 1, z0 + 1);
        double nx0 = n00 + (n10 - n00) * fx;
        double nx1 = n01 + (n11 - n01) * fx;
        return nx0 + (nx1 - nx0) * fz;
    }

    public static double hashUnit(int x, int z) {
        // The low 16 bits map 0 to -1.0 and 65535 to 1.0.
        return (hash(x, z) & 0xFFFF) / 32767.5 - 1.0;
    }

    /** Stable [0, 1) sample for sparse structures and decorations. */
    public static double hash01(int x, int z, int salt) {
        // The salt shifts both inputs, so different uses at one coordinate draw unrelated values.
        // The low 24 bits over 2^24 give [0, 1).
        return (hash(x * 31 + salt, z * 17 - salt) & 0xFFFFFF) / 16777216.0;
    }

    public static long hash(int x, int z) {
        // Multiplies the coordinates into a long, then applies three xor-shift and multiply rounds
        // so that nearby inputs spread across all bits.
        long h = x * 341873128712L + z * 132897987541L + 0x5DEECE66DL;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return Math.abs(h);
    }
}
