package xyz.sysaro.roadtolaughtale.compat;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;

/**
 * Cache des résultats de recherche d'île d'ompworld, par seed et position.
 * <p>Table de taille fixe : chaque position tombe dans une case, et une nouvelle entrée remplace
 * l'ancienne. Une lecture ne rend une entrée que si la seed et les deux coordonnées concordent,
 * donc une collision coûte un nouveau calcul, jamais un mauvais résultat.</p>
 * <p>{@code -Droadtolaughtale.ompIslandCache=false} désactive le cache.</p>
 */
public final class OmpIslandCache {

    /**
     * 32768 slots; SIZE must stay a power of two because slot masks with SIZE - 1.
     */
    private static final int SIZE = 1 << 15;
    private static final Entry[] TABLE = new Entry[SIZE];
    /**
     * Read once at class load; any value other than "false" in any case, or no value, keeps the
     * cache on.
     */
    private static final boolean ENABLED = !"false".equalsIgnoreCase(
            System.getProperty("roadtolaughtale.ompIslandCache"));
    /** Passe à vrai au premier {@link #put}, qui n'est appelé que par le mixin. */
    private static final AtomicBoolean MIXIN_APPLIED = new AtomicBoolean(false);

    /**
     * An empty Optional is a cached "no island" result, unlike the null that get returns on a
     * miss.
     */
    private record Entry(long seed, int x, int z, Optional<?> island) {
    }

    /** Avertit si ompworld est chargé mais que le mixin n'a encore jamais alimenté le cache. */
    public static void warnOnceIfMixinInactive() {
        if (OmpWorldCompat.isAnyModLoaded()
                && !MIXIN_APPLIED.get()) {
            RoadToLaughTale.LOGGER.warn("ompworld detecte mais OmpGeographyMixin n'a "
                    + "jamais tourne (signature de claimIslandAt changee ?) : le cache des "
                    + "iles est inactif, generation plus lente sur ce monde.");
        }
    }

    private OmpIslandCache() {
    }

    private static int slot(long seed, int x, int z) {
        long h = seed * -7046029254386353131L // 0x9E3779B97F4A7C15
                + x * -4417276706812531889L   // 0xC2B2AE3D27D4EB4F
                + z * 1609587929392839161L;   // 0x165667B19E3779F9
        // Mixes high bits into the low 15 bits that the mask keeps.
        h ^= h >>> 29;
        return (int) h & (SIZE - 1);
    }

    /**
     * Le résultat mis en cache pour {@code (x, z)} avec cette seed — ou {@code null} s'il n'y en a
     * pas (ou si le cache est désactivé).
     */
    @Nullable
    public static Optional<?> get(long seed, int x, int z) {
        if (!ENABLED) {
            return null;
        }
        Entry entry = TABLE[slot(seed, x, z)];
        // Seed and both coordinates must match; a slot holding another position gives null, so the
        // caller recomputes.
        return entry != null && entry.x() == x && entry.z() == z && entry.seed() == seed
                ? entry.island() : null;
    }

    /** Enregistre le résultat d'une recherche réelle d'ompworld. Un {@code null} n'est pas gardé. */
    public static void put(long seed, int x, int z, @Nullable Optional<?> island) {
        // Set before the enabled check, so warnOnceIfMixinInactive stays quiet even with the cache
        // off.
        MIXIN_APPLIED.set(true);
        if (!ENABLED || island == null) {
            return;
        }
        // Replaces whatever entry the slot held, whatever its position.
        TABLE[slot(seed, x, z)] = new Entry(seed, x, z, island);
    }
}
