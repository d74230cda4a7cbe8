package xyz.sysaro.roadtolaughtale.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;
import xyz.sysaro.roadtolaughtale.world.features.IslandPirates;
import xyz.sysaro.roadtolaughtale.world.features.ShrineBuilder;

/**
 * Compatibilité ompworld : pose un sanctuaire sur les îles de l'archipel
 * ompworld qui abritent un poneglyphe de la route.
 *
 * <p>Toutes les {@link #CHECK_INTERVAL} ticks, pour chaque joueur de
 * l'overworld, on regarde les îles ompworld des poneglyphes ; dès qu'une île
 * est à portée et que les chunks autour de son ancre sont chargés, on y pose
 * le sanctuaire correspondant.</p>
 *
 * <p>Échecs : la vérification n'a lieu que toutes les 5 s, et au bout de
 * {@link #MAX_ATTEMPTS} tentatives l'île est abandonnée pour la session avec
 * un avertissement dans le journal.</p>
 */
public class OmpWorldShrineHandler {

    /**
     * 100 ticks, or 5 seconds at 20 ticks per second.
     */
    private static final int CHECK_INTERVAL = 100;
    /** Distance joueur → ancre de l'île, en blocs, pour déclencher la pose. */
    private static final double BUILD_DISTANCE = 80.0;
    /**
     * Counts only passes where the chunks were loaded but no site was dry or the build failed.
     * Unloaded chunks never count.
     */
    private static final int MAX_ATTEMPTS = 3;
    /** Nombre d'anneaux de recherche autour de l'ancre. 4 × 4 = 16 blocs de rayon. */
    private static final int SEARCH_RINGS = 4;
    /** Pas d'échantillonnage de la recherche, en blocs. */
    private static final int SEARCH_STEP = 4;
    /**
     * Écart max. tolérable entre le sol au site et celui des quatre coins
     * (à 5 blocs en diagonale). Au-delà, le site est refusé au profit d'un autre.
     */
    private static final int MAX_SLOPE = 6;
    /** Îles déjà traitées cette session (posées ou abandonnées). */
    private final Set<String> settled = new HashSet<>();
    /**
     * Failed attempts per island id. Cleared with settled when the server stops, so a new session
     * retries abandoned islands.
     */
    private final Map<String, Integer> failures = new HashMap<>();
    private int timer;

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        // The timer advances only on END-phase ticks, so each tick counts once.
        if (++timer < CHECK_INTERVAL) return;
        timer = 0;

        // Placed after the reset, so the timer keeps cycling even when ompworld is absent.
        if (!OmpWorldCompat.isAvailable()) return;

        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            if (!player.level().dimension().equals(Level.OVERWORLD)) continue;
            ServerLevel level = (ServerLevel) player.level();

            for (RoadPoneglyph road : RoadPoneglyph.ALL) {
                OmpWorldCompat.Island island = OmpWorldCompat.islandFor(road);
                if (island == null || settled.contains(island.id())) continue;

                double dx = player.getX() - island.shrineX();
                double dz = player.getZ() - island.shrineZ();
                // Horizontal distance only; Y is ignored. Squared values are compared to avoid a
                // square root.
                if (dx * dx + dz * dz > BUILD_DISTANCE * BUILD_DISTANCE) continue;

                // Each player near an unsettled island triggers a call. With three players nearby
                // and no dry site, the island reaches MAX_ATTEMPTS in a single pass.
                tryIsland(level, road, island);
            }
        }
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        settled.clear();
        failures.clear();
    }

    private void tryIsland(ServerLevel level, RoadPoneglyph road, OmpWorldCompat.Island island) {
        int sx = island.shrineX();
        int sz = island.shrineZ();
        // Zone de recherche + marge, en blocs ; on n'engage la recherche
        // que si tous ses chunks sont chargés.
        final int reach = 23;
        // The search reaches 16 blocks (4 rings × 4), plus the 5-block corner probe, giving 21. 23
        // adds a margin of 2.
        if (!allChunksLoaded(level, sx - reach, sz - reach, sx + reach, sz + reach)) {
            return; // île non encore chargée, on réessaie au prochain passage
        }

        // The rings give 1 + 8 + 16 + 24 + 32 = 81 sites, a 9 × 9 grid.
        List<int[]> sites = candidateSites(sx, sz);

        // Déjà construit (autre joueur, autre session…) → rien à faire.
        for (int[] site : sites) {
            // All sites are checked, not just the anchor, so a shrine placed on an offset site is
            // still recognised.
            if (ShrineBuilder.exists(level, site[0], site[1])) {
                settled.add(island.id());
                return;
            }
        }

        int[] site = null;
        for (int[] candidate : sites) {
            // The first dry site wins, so the one closest to the anchor in ring order is kept.
            if (isDry(level, candidate[0], candidate[1])) { site = candidate; break; }
        }

        if (site != null) {
            // A seed derived from the site, so the same site always gives the same random sequence
            // for the shrine and its pirates.
            RandomSource random = RandomSource.create(((long) site[0] << 32) ^ site[1]);
            if (ShrineBuilder.build(level, site[0], site[1], road, random)) {
                // Marked before the guards spawn, so the island is settled even if no pirate
                // appears.
                settled.add(island.id());
                int pirates = IslandPirates.spawnGuard(level, random, site[0], site[1], road);
                RoadToLaughTale.LOGGER.info(
                        "Sanctuaire {} pose sur l'ile ompworld {} en {} {} ({} pirate(s) de garde).",
                        road.getId(), island.id(), site[0], site[1], pirates);
                return;
            }
        }

        int count = failures.merge(island.id(), 1, Integer::sum);
        if (count >= MAX_ATTEMPTS) {
            // An abandoned island joins settled and is no longer tried this session; the message
            // points to the manual command.
            settled.add(island.id());
            RoadToLaughTale.LOGGER.warn(
                    "Impossible de poser le sanctuaire {} sur l'ile ompworld {} (pas de sol sec pres de {} {}). "
                            + "Utilise /roadtolaughtale shrine {} sur place.",
                    road.getId(), island.id(), sx, sz, road.getId());
        }
    }

    /**
     * Sites candidats pour le sanctuaire, anneau par anneau autour de
     * l'ancre : le centre exact d'abord, puis des sites décalés si
     * l'ancre est inposable.
     */
    private static List<int[]> candidateSites(int sx, int sz) {
        List<int[]> sites = new ArrayList<>();
        sites.add(new int[]{sx, sz});
        for (int ring = 1; ring <= SEARCH_RINGS; ring++) {
            int d = ring * SEARCH_STEP;
            for (int ox = -d; ox <= d; ox += SEARCH_STEP) {
                for (int oz = -d; oz <= d; oz += SEARCH_STEP) {
                    // Seul le périmètre de l'anneau : le centre et les
                    // anneaux intérieurs ont déjà été visités.
                    if (Math.max(Math.abs(ox), Math.abs(oz)) == d) {
                        sites.add(new int[]{sx + ox, sz + oz});
                    }
                }
            }
        }
        return sites;
    }

    /**
     * Le site accepte un sanctuaire : sol sec et solide au centre comme aux
     * quatre coins, sans écart de hauteur au-delà de {@link #MAX_SLOPE}.
     */
    private static boolean isDry(ServerLevel level, int x, int z) {
        Integer floor = dryFloor(level, x, z);
        if (floor == null) return false;
        int corner = 5;
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                Integer other = dryFloor(level, x + sx * corner, z + sz * corner);
                // Example: floor 70 and a corner at 77 gives a difference of 7, which exceeds 6,
                // so the site is refused.
                if (other == null
                        || Math.abs(other - floor) > MAX_SLOPE) return false;
            }
        }
        return true;
    }

    /**
     * Niveau du sol si le bloc dessous est solide et sans liquide, et assez
     * au-dessus du bas du monde ; sinon null.
     */
    @Nullable
    private static Integer dryFloor(ServerLevel level, int x, int z) {
        int floor = ShrineBuilder.surfaceY(level, x, z);
        // Rejects a floor within 4 blocks of the bottom of the world.
        if (floor <= level.getMinBuildHeight() + 4) return null;
        BlockPos ground = new BlockPos(x, floor - 1, z);
        BlockState state = level.getBlockState(ground);
        // A solid but waterlogged block is refused too.
        if (level.getFluidState(ground).isEmpty() && state.isSolid()) return floor;
        return null;
    }

    /**
     * Tous les chunks couverts par la boîte [minX..maxX] × [minZ..maxZ] sont
     * chargés. On teste la grille entière, pas juste les coins.
     */
    private static boolean allChunksLoaded(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        // blockToSectionCoord divides by 16 rounding down, so -1 maps to chunk -1. A 47-block box
        // covers 3 or 4 chunks per axis.
        for (int cx = SectionPos.blockToSectionCoord(minX); cx <= SectionPos.blockToSectionCoord(maxX); cx++) {
            for (int cz = SectionPos.blockToSectionCoord(minZ); cz <= SectionPos.blockToSectionCoord(maxZ); cz++) {
                if (!level.hasChunk(cx, cz)) {
                    return false;
                }
            }
        }
        return true;
    }
}
