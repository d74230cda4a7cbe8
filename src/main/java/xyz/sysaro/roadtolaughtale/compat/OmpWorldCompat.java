/*
 * Reads island positions, island lists, structure footprints and chest positions from an optional
 * world-generation mod through reflection. When its catalog classes cannot be read, it falls back
 * to the embedded CANONICAL_FALLBACKS table. Detection runs through isAvailable, which records the
 * first loaded id from COMPAT_MOD_IDS. places, structures and chests each load lazily and keep
 * their result in static fields, with LOCK guarding the one-time loads. structures calls places
 * first because it needs the DEFINITIONS map that places fills. Single-island lookups go through
 * lookup, which caches settled answers in CACHE and, after a catalog failure, serves fallback
 * coordinates until a 5-second retry deadline passes.
 */
package xyz.sysaro.roadtolaughtale.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;

/**
 * Passerelle vers le monde "One Piece" (ompworld / minepiece). Lecture de
 * l'ile qui porte une pierre rouge. Le mod est OPTIONNEL : si son catalogue
 * n'est pas la, on revient aux positions canoniques de l'addon.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class OmpWorldCompat {

    public static final String MOD_ID = "ompworld";

    /** Identifiants sous lesquels le monde One Piece peut etre charge, par ordre de priorite. */
    public static final List<String> COMPAT_MOD_IDS = List.of("ompworld", "opworldlike", "minepiece_content_only",
            "minepiece", "oneminepiece");

    /**
     * Fully qualified name resolved reflectively by resolveClass; nothing here links against it at
     * compile time, so the mod can stay absent.
     */
    private static final String CATALOG = "br.com.oneminepiece.ompworld.worldgen.UniqueIslandCatalog";
    private static final String CANON_V11 = "br.com.oneminepiece.ompworld.worldgen.CanonicalIslandCatalogV11";
    /**
     * Five seconds in nanoseconds, added to System.nanoTime() when a catalog query throws; lookup
     * answers from the fallback table for that island until the deadline passes.
     */
    private static final long RETRY_DELAY_NANOS = 5_000_000_000L;
    /**
     * Only these four roads have an island; islandFor returns null for any other RoadPoneglyph
     * without touching the catalog.
     */
    private static final Map<RoadPoneglyph, String> ISLAND_IDS = Map.of(
            RoadPoneglyph.ZOU, "zou",
            RoadPoneglyph.WHOLE_CAKE, "whole_cake",
            RoadPoneglyph.WANO, "wano",
            RoadPoneglyph.ELBAPH, "elbaph");

    /**
     * Settled lookup results per island id; Optional.empty() records a definitive absence, so
     * later calls skip reflection for that id too.
     */
    private static final Map<String, Optional<Island>> CACHE = new ConcurrentHashMap<>();
    /**
     * Per-island System.nanoTime() deadline, set after a failed catalog query and removed once a
     * query for that island succeeds.
     */
    private static final Map<String, Long> RETRY_AFTER = new ConcurrentHashMap<>();
    /**
     * Shared by isAvailable, places and chests, so their one-time loads do not run concurrently.
     */
    private static final Object LOCK = new Object();
    /**
     * Flipped by compareAndSet, so the catalog failure warning is logged at most once per run,
     * whichever island fails.
     */
    private static final AtomicBoolean WARNED = new AtomicBoolean();
    /**
     * Null means not yet decided; it stays null while ModList is not ready, so detection is tried
     * again later.
     */
    private static volatile Boolean available;
    private static volatile String activeModId;

    private OmpWorldCompat() {
    }

    public record Island(String id, int centerX, int centerZ, int radius) {
        public int shrineX() {
            // Shifting right then left by 4 floors to the start of the 16-block chunk, also for
            // negatives, and +8 moves to its middle: centerX -41386 gives -2587 * 16 = -41392,
            // then -41384.
            return (centerX >> 4 << 4) + 8;
        }

        public int shrineZ() {
            return (centerZ >> 4 << 4) + 8;
        }
    }

    public static boolean isAnyModLoaded() {
        // ModList can be null before mod loading has finished; in that case no compat mod is
        // reported.
        ModList mods = ModList.get();
        if (mods == null)
            return false;
        for (String id : COMPAT_MOD_IDS) {
            if (mods.isLoaded(id))
                return true;
        }
        return false;
    }

    public static String getActiveModId() {
        // Set by isAvailable or by an earlier call here; the first loaded id in COMPAT_MOD_IDS
        // order wins.
        if (activeModId != null)
            return activeModId;
        ModList mods = ModList.get();
        if (mods != null) {
            for (String id : COMPAT_MOD_IDS) {
                if (mods.isLoaded(id)) {
                    activeModId = id;
                    return id;
                }
            }
        }
        // This default is not cached, so a later call can still find a compat mod once one is
        // loaded.
        return "ompworld";
    }

    public static boolean isAvailable() {
        // Double-checked: the volatile read avoids taking the lock once detection has settled, and
        // the second read under LOCK stops two threads from both detecting.
        Boolean known = available;
        if (known != null)
            return known;
        synchronized (LOCK) {
            known = available;
            if (known != null)
                return known;
            ModList mods = ModList.get();
            // Returns without storing a result, so the next call tries again once ModList exists.
            if (mods == null)
                return false;
            String detected = null;
            for (String modId : COMPAT_MOD_IDS) {
                if (mods.isLoaded(modId)) {
                    detected = modId;
                    break;
                }
            }
            if (detected == null) {
                available = Boolean.FALSE;
                return false;
            }
            // Written before the volatile write to available, so a thread that reads TRUE also
            // sees activeModId through getActiveModId.
            activeModId = detected;
            available = Boolean.TRUE;
            RoadToLaughTale.LOGGER.info(
                    "Monde One Piece detecte ({}) : integration automatique des iles et steles rouges activee.",
                    detected);
            return true;
        }
    }

    /** Verifie une seule fois, a la tick 2400 du monde, que le mixin du mod est actif. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        // Acts only in the END phase and only when the compared counter equals exactly 2400, so
        // the check runs on that single tick and not on every later one.
        if (event.phase == TickEvent.Phase.END && server != null && server.m_129783_().m_46467_() == 2400L) {
            if (isAvailable())
                OmpIslandCache.warnOnceIfMixinInactive();
        }
    }

    @Nullable
    public static Island islandFor(RoadPoneglyph road) {
        String id = ISLAND_IDS.get(road);
        // Only the island is used here; the definitive flag is dropped.
        return id == null ? null : lookup(id).island();
    }

    /**
     * definitive is true when the answer is or already was stored in CACHE; a non-definitive
     * answer is recomputed on the next call.
     */
    private record Lookup(@Nullable Island island, boolean definitive) {
    }

    private static Lookup lookup(String islandId) {
        // A cache hit is final, including a cached empty Optional, which yields null.
        var cached = CACHE.get(islandId);
        if (cached != null)
            return new Lookup(cached.orElse(null), true);

        Long retryAfter = RETRY_AFTER.get(islandId);
        // Subtracting before comparing keeps the test correct even if nanoTime wraps. A negative
        // difference means the deadline is still ahead, so reflection is skipped and nothing is
        // cached.
        if (retryAfter != null && System.nanoTime() - retryAfter < 0L) {
            FallbackCoords fb = CANONICAL_FALLBACKS.get(islandId);
            return fb != null ? new Lookup(new Island(fb.id(), fb.x(), fb.z(), fb.radius()), false)
                    : new Lookup(null, false);
        }

        // Tells a thrown query apart from a catalog that simply lacks the island; only the second
        // case may cache the fallback.
        boolean failed = false;
        Class<?> catalog = resolveClass(CATALOG);
        if (catalog != null) {
            try {
                // byId is called with a null target, so it must be static. Any result other than a
                // present Optional leaves island null and drops to the fallback.
                Object result = invoke(catalog.getMethod("byId", String.class), null, islandId);
                Island island = null;
                if (result instanceof Optional<?> optional && optional.isPresent()) {
                    Object def = optional.get();
                    // Each accessor is looked up on the runtime class of the definition and read
                    // through Number, so int, long or other numeric return types all work.
                    int x = ((Number) invoke(def.getClass().getMethod("centerX"), def)).intValue();
                    int z = ((Number) invoke(def.getClass().getMethod("centerZ"), def)).intValue();
                    int radius = ((Number) invoke(def.getClass().getMethod("radius"), def)).intValue();
                    island = new Island(islandId, x, z, radius);
                }
                
                if (island != null) {
                    CACHE.put(islandId, Optional.of(island));
                    // A success clears any earlier retry deadline for this island.
                    RETRY_AFTER.remove(islandId);
                    return new Lookup(island, true);
                }
            } catch (Exception | LinkageError e) {
                failed = true;
                // Any reflective or linkage failure, including a failed cast of an accessor
                // result, opens the 5-second retry window for this island only.
                RETRY_AFTER.put(islandId, System.nanoTime() + RETRY_DELAY_NANOS);
                if (WARNED.compareAndSet(false, true)) {
                    RoadToLaughTale.LOGGER.warn(
                            "ompworld/minepiece : interrogation du catalogue temporairement indisponible ({}), "
                                    + "utilisation des coordonnees canoniques.", e.toString());
                }
            }
        }

        FallbackCoords fb = CANONICAL_FALLBACKS.get(islandId);
        if (fb != null) {
            Island fallbackIsland = new Island(fb.id(), fb.x(), fb.z(), fb.radius());
            // The fallback is cached as final only when the catalog answered without error and a
            // compat mod is loaded. After a failure it is returned uncached, so the catalog is
            // asked again once the deadline passes.
            if (!failed && isAnyModLoaded()) {
                CACHE.put(islandId, Optional.of(fallbackIsland));
                return new Lookup(fallbackIsland, true);
            }
            return new Lookup(fallbackIsland, false);
        }

        // With no fallback entry and no compat mod, nothing can supply this island, so the absence
        // is cached.
        if (!isAnyModLoaded()) {
            CACHE.put(islandId, Optional.empty());
            return new Lookup(null, true);
        }
        return new Lookup(null, false);
    }

    @Nullable
    private static Class<?> resolveClass(String className) {
        // Tries the thread context loader, then this class's loader, then the system loader; null
        // loaders are skipped and the first one that finds the class wins.
        ClassLoader[] loaders = {
                Thread.currentThread().getContextClassLoader(),
                OmpWorldCompat.class.getClassLoader(),
                ClassLoader.getSystemClassLoader()
        };
        for (ClassLoader loader : loaders) {
            if (loader == null)
                continue;
            try {
                // initialize is false, so this lookup alone does not run the class's static
                // initialisers.
                return Class.forName(className, false, loader);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }

    private static Object invoke(Method method, @Nullable Object target, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        try {
            // A failure to open access is ignored; method.invoke then throws
            // IllegalAccessException if the member is still inaccessible.
            method.setAccessible(true);
        } catch (RuntimeException ignored) {
        }
        return method.invoke(target, args);
    }

    // ------------------------------------------------------------------------
    // Les autres iles du monde One Piece : lues au catalogue du mod quand il
    // est present, remplacees par les positions canoniques embarquees sinon.
    // ------------------------------------------------------------------------

    /** Une ile du monde One Piece : position, rayon, theme, region et couche. */
    public record Place(String id, String name, String theme, int centerX, int centerZ, int radius, String region, String layer, boolean imported) {
        public boolean contains(int x, int z) {
            // Differences are widened to long before squaring. For example, x 57994 against centre
            // -41386 gives dx 99380, whose square exceeds the int range.
            long dx = x - centerX;
            long dz = z - centerZ;
            // A point exactly on the radius counts as inside.
            return dx * dx + dz * dz <= (long) radius * radius;
        }

        long distanceSq(int x, int z) {
            long dx = x - centerX;
            long dz = z - centerZ;
            return dx * dx + dz * dz;
        }
    }

    /** Positions canoniques embarquées (secours quand le catalogue du mod est absent). */
    private record FallbackCoords(String id, String displayName, String theme, int x, int z, int radius, String region, String layer, boolean extracted) {}

    /**
     * Used by lookup for single islands and by places when the catalog yields nothing; it holds an
     * entry for each key of ISLAND_IDS.
     */
    private static final Map<String, FallbackCoords> CANONICAL_FALLBACKS = Map.ofEntries(
            Map.entry("zou", new FallbackCoords("zou", "Zou", "ZOU", -41386, 816, 2400, "GRAND_LINE", "SURFACE", true)),
            Map.entry("whole_cake", new FallbackCoords("whole_cake", "Whole Cake Island", "WHOLE_CAKE", -36917, 756, 1400, "GRAND_LINE", "SURFACE", true)),
            Map.entry("wano", new FallbackCoords("wano", "Wano Country", "WANO", -30357, 630, 1800, "GRAND_LINE", "SURFACE", true)),
            Map.entry("elbaph", new FallbackCoords("elbaph", "Elbaph", "NORMAL", -20267, -840, 700, "GRAND_LINE", "SURFACE", false)),
            Map.entry("fishman_island", new FallbackCoords("fishman_island", "Fishman Island", "FISHMAN_ISLAND", 0, 0, 1000, "GRAND_LINE", "SEA_FLOOR", true)),
            Map.entry("starter_east_blue", new FallbackCoords("starter_east_blue", "Dawn Island", "STARTER", 0, 2000, 800, "EAST_BLUE", "SURFACE", false)),
            Map.entry("skypiea", new FallbackCoords("skypiea", "Skypiea", "SKYPIEA", 32469, 0, 1200, "GRAND_LINE", "SKY", true)),
            Map.entry("marineford", new FallbackCoords("marineford", "Marineford", "MARINEFORD", 57994, -420, 1200, "GRAND_LINE", "SURFACE", true)),
            Map.entry("sabaody", new FallbackCoords("sabaody", "Sabaody Archipelago", "SABAODY", 55466, 462, 1000, "GRAND_LINE", "SURFACE", true)),
            Map.entry("water_7", new FallbackCoords("water_7", "Water 7", "NORMAL", 45000, -200, 1100, "GRAND_LINE", "SURFACE", true)),
            Map.entry("enies_lobby", new FallbackCoords("enies_lobby", "Enies Lobby", "NORMAL", 52863, -300, 900, "GRAND_LINE", "SURFACE", true)),
            Map.entry("alabasta", new FallbackCoords("alabasta", "Alabasta", "ALABASTA", 22000, 500, 1800, "GRAND_LINE", "SURFACE", false)),
            Map.entry("dressrosa", new FallbackCoords("dressrosa", "Dressrosa", "NORMAL", -47253, 300, 1500, "GRAND_LINE", "SURFACE", true)),
            Map.entry("punk_hazard", new FallbackCoords("punk_hazard", "Punk Hazard", "PUNK_HAZARD", -51946, -1890, 1300, "GRAND_LINE", "SURFACE", true)),
            Map.entry("new_marineford", new FallbackCoords("new_marineford", "New Marineford", "NORMAL", -57812, 150, 1200, "GRAND_LINE", "SURFACE", true)),
            Map.entry("egghead", new FallbackCoords("egghead", "Egghead", "NORMAL", -62000, -400, 1100, "GRAND_LINE", "SURFACE", true))
    );

    /** Definitions du catalogue du mod, par id d'ile (remplies par places()). */
    private static final Map<String, Object> DEFINITIONS = new ConcurrentHashMap<>();
    /**
     * Per-island structure boxes cached by structures, including empty lists for islands that
     * could not be read.
     */
    private static final Map<String, List<int[]>> STRUCTURES = new ConcurrentHashMap<>();
    /**
     * Volatile, so the unsynchronised fast path in places sees a fully built list.
     */
    private static volatile List<Place> places;

    /** Les iles du catalogue du mod, ou les positions canoniques embarquees s'il est illisible. */
    public static List<Place> places() {
        var known = places;
        if (known != null)
            return known;
        // Without a compat mod, an empty list is returned and places is left unset.
        if (!isAvailable())
            return List.of();
        synchronized (LOCK) {
            // Rechecked under LOCK in case another thread finished the load while this one waited.
            if (places != null)
                return places;
            List<Place> result = new ArrayList<>();
            Class<?> catalog = resolveClass(CATALOG);
            if (catalog != null) {
                try {
                    // all() is called with a null target; each element goes through place(def),
                    // which also records it in DEFINITIONS.
                    Object all = invoke(catalog.getMethod("all"), null);
                    if (all instanceof Iterable<?> list) {
                        for (Object def : list)
                            result.add(place(def));
                    }
                    // fishmanIsland is read separately, and its failure is logged only at debug
                    // level, so the islands from all() are kept.
                    try {
                        result.add(place(invoke(catalog.getMethod("fishmanIsland"), null)));
                    } catch (Exception | LinkageError e) {
                        RoadToLaughTale.LOGGER.debug("ompworld : pas d'ile des Hommes-Poissons au catalogue.", e);
                    }
                    RoadToLaughTale.LOGGER.info("ompworld : {} iles au catalogue, les habitants de l'addon s'y installent.", result.size());
                } catch (Exception | LinkageError e) {
                    RoadToLaughTale.LOGGER.warn("ompworld : lecture partielle du catalogue ({}), application des positions canoniques.", e.toString());
                }
            }
            if (result.isEmpty()) {
                for (FallbackCoords fb : CANONICAL_FALLBACKS.values()) {
                    result.add(new Place(fb.id(), fb.displayName(), fb.theme(), fb.x(), fb.z(), fb.radius(), fb.region(), fb.layer(), fb.extracted()));
                }
                RoadToLaughTale.LOGGER.info("ompworld/minepiece : catalogue canonique charge ({} iles referencees).", result.size());
            }
            // Stored as an unmodifiable copy and kept for the rest of the run, whether it came
            // from the catalog or from the fallback table.
            places = List.copyOf(result);
            return places;
        }
    }

    /**
     * Reads nine accessors from a catalog definition. String.valueOf turns theme, region and layer
     * into text whatever their type, and extracted is true only for a Boolean TRUE result.
     */
    private static Place place(Object def) throws ReflectiveOperationException {
        Class<?> type = def.getClass();
        String id = (String) invoke(type.getMethod("id"), def);
        // Recorded before the other accessors are read, so structures can find the definition by
        // id even if a later accessor throws.
        DEFINITIONS.put(id, def);
        return new Place(id,
                (String) invoke(type.getMethod("displayName"), def),
                String.valueOf(invoke(type.getMethod("theme"), def)),
                ((Number) invoke(type.getMethod("centerX"), def)).intValue(),
                ((Number) invoke(type.getMethod("centerZ"), def)).intValue(),
                ((Number) invoke(type.getMethod("radius"), def)).intValue(),
                String.valueOf(invoke(type.getMethod("region"), def)),
                String.valueOf(invoke(type.getMethod("layer"), def)),
                Boolean.TRUE.equals(invoke(type.getMethod("extracted"), def)));
    }

    /** L'île la plus proche dont le rayon contient ce point, si elle existe. */
    @Nullable
    public static Place placeAt(int x, int z) {
        Place best = null;
        for (Place place : places()) {
            // Among the islands containing the point, the one whose centre is nearest wins; on a
            // tie, the earlier one in places() order stays.
            if (place.contains(x, z) && (best == null || place.distanceSq(x, z) < best.distanceSq(x, z)))
                best = place;
        }
        return best;
    }

    /** Une île du catalogue par son id (null si elle n'y est pas). */
    @Nullable
    public static Place place(String id) {
        // Linear scan; an unknown id, or no compat mod, gives null.
        for (Place place : places()) {
            if (place.id().equals(id))
                return place;
        }
        return null;
    }

    /**
     * Les structures d'une île lues au catalogue de structures du mod, mises
     * en cache : {x, z, demi-largeur X, demi-largeur Z}.
     */
    public static List<int[]> structures(String islandId) {
        // computeIfAbsent caches whatever list the function returns, including an empty one after
        // a failure, so each island is read at most once.
        return STRUCTURES.computeIfAbsent(islandId, id -> {
            List<int[]> result = new ArrayList<>();
            // Called for its side effect of filling DEFINITIONS, which the next line reads.
            places();
            Object def = DEFINITIONS.get(id);
            if (def == null)
                return result;
            try {
                Class<?> catalog = resolveClass("br.com.oneminepiece.ompworld.worldgen.OmpStructureCatalog");
                if (catalog != null) {
                    // getMethod needs the exact parameter type, so islandStructures must be
                    // declared with the definition's runtime class.
                    Object list = invoke(catalog.getMethod("islandStructures", def.getClass()), null, def);
                    if (list instanceof Iterable<?> structures) {
                        for (Object s : structures) {
                            Class<?> type = s.getClass();
                            // Each entry is {centerX, centerZ, halfX, halfZ}; an exception
                            // part-way keeps the entries already added.
                            result.add(new int[] {
                                    ((Number) invoke(type.getMethod("centerX"), s)).intValue(),
                                    ((Number) invoke(type.getMethod("centerZ"), s)).intValue(),
                                    ((Number) invoke(type.getMethod("halfX"), s)).intValue(),
                                    ((Number) invoke(type.getMethod("halfZ"), s)).intValue() });
                        }
                    }
                }
            } catch (Exception | LinkageError e) {
                RoadToLaughTale.LOGGER.debug("ompworld : structures de {} illisibles.", id, e);
            }
            return result;
        });
    }

    /** Les coffres des îles importées, par île, lus dans le chests.csv du mod. */
    private static volatile Map<String, List<BlockPos>> chests;

    public static List<BlockPos> chests(String islandId) {
        // Same double-checked pattern as isAvailable, so the CSV is parsed at most once per run.
        Map<String, List<BlockPos>> known = chests;
        if (known == null) {
            synchronized (LOCK) {
                known = chests;
                if (known == null) {
                    known = readChests();
                    chests = known;
                }
            }
        }
        // Islands without rows get an immutable empty list.
        return known.getOrDefault(islandId, List.of());
    }

    private static Map<String, List<BlockPos>> readChests() {
        Map<String, List<BlockPos>> result = new HashMap<>();
        try {
            ModList mods = ModList.get();
            if (mods == null)
                return result;
            // Le premier mod chargé dont le fichier donne des coffres l'emporte.
            for (String id : COMPAT_MOD_IDS) {
                if (!mods.isLoaded(id))
                    continue;
                try {
                    // Resolves data/<id>/extracted_islands/chests.csv inside that mod's own file.
                    Path csv = mods.getModFileById(id).getFile()
                            .findResource("data", id, "extracted_islands", "chests.csv");
                    if (!Files.exists(csv))
                        continue;
                    for (String line : Files.readAllLines(csv)) {
                        String[] cells = line.split(",");
                        // Ignore l'en-tête et les lignes incomplètes.
                        if (cells.length < 4 || cells[0].isEmpty() || !Character.isDigit(cells[0].charAt(cells[0].length() - 1)))
                            continue;
                        try {
                            // Columns are x, y, z and island id: the row 12,64,-30,zou adds
                            // BlockPos(12, 64, -30) under zou. A row with a non-numeric coordinate
                            // is skipped on its own.
                            result.computeIfAbsent(cells[3].trim(), k -> new ArrayList<>())
                                    .add(new BlockPos(Integer.parseInt(cells[0].trim()), Integer.parseInt(cells[1].trim()), Integer.parseInt(cells[2].trim())));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    // This early return is what makes the first file that yields rows win.
                    if (!result.isEmpty())
                        return result;
                } catch (Exception ignored) {
                }
            }
        } catch (Exception | LinkageError e) {
            RoadToLaughTale.LOGGER.debug("ompworld : coffres des iles importees illisibles.", e);
        }
        return result;
    }

}
