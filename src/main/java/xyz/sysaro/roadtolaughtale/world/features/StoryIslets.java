package xyz.sysaro.roadtolaughtale.world.features;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.life.Culture;
import xyz.sysaro.roadtolaughtale.life.HouseTemplates;

/**
 * Les îlots habités autour de certaines escales.
 *
 * Chaque îlot est un rocher qui porte quelques maisons via {@link HouseTemplates#shell}, un phare au centre et une passerelle
 * vers le large. {@link #design} répartit jusqu'à 7 îlots autour de l'île, à l'écart de la jetée et de la terre ;
 * {@link #buildChunk} les pose chunk par chunk.
 */
final class StoryIslets {

    /** Portée des îlots autour de l'escale. */
    static final int REACH = 230;

    /** Un îlot : centre, rayon du rocher, constructions (monde→état) et emprise anti-chevauchement. */
    record Islet(int x, int z, int radius, Map<Long, BlockState> build, Set<Long> busy) {
    }

    /** Cache {@code seed:île:cx:cz} → îlots DÉJÀ figés (même instance entre les threads de génération). */
    private static final Map<String, List<Islet>> CACHE = new ConcurrentHashMap<>();

    private StoryIslets() {
    }

    /** {@code true} pour une escale qui reçoit sa PROPRE micro-nation d'îlots. */
    static boolean has(StoryIsland island) {
        // Only these four stops get islets. ENIES_LOBBY has no case in culture(), so it is dressed
        // as MARINE_BASE.
        return island == StoryIsland.WATER_7 || island == StoryIsland.ALABASTA
                || island == StoryIsland.SABAODY || island == StoryIsland.ENIES_LOBBY;
    }

    /** Culture des îlots : on habille chaque escale selon son esprit, la base du Marine pour le reste. */
    private static Culture culture(StoryIsland island) {
        return switch (island) {
            case WATER_7 -> Culture.WATER_7;
            case ALABASTA -> Culture.ALABASTA;
            case SABAODY -> Culture.SABAODY;
            default -> Culture.MARINE_BASE;
        };
    }

    /** Hash [0,1[ déterministe. */
    private static double hash01(long seed, int a, int b) {
        // The same (seed, a, b) always gives the same value, so islets, houses and trees come out
        // identical whenever a chunk is generated again.
        long h = seed ^ (a * 0x9E3779B97F4A7C15L) ^ (b * 0xC2B2AE3D27D4EB4FL);
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        // The low 24 bits divided by 2^24 give a value in [0,1). For example 0x800000 maps to 0.5,
        // and 1.0 is never reached.
        return (h & 0xFFFFFFL) / 16777216.0;
    }

    /** Clé {@code (x,z)} compactée pour les cartes de présence de l'îlot. */
    private static long column(int x, int z) {
        // z is masked to 32 bits so that a negative z does not sign-extend over x. For example (1,
        // -1) packs to 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /** Pose une brique dans la carte de l'îlot + réserve sa colonne dans l'emprise anti-chevauchement. */
    private static void put(Islet islet, BlockPos pos, BlockState state) {
        // A later put at the same position replaces the earlier one, so the lighthouse and walkway
        // win over house blocks. busy records the column whatever the height.
        islet.build.put(pos.m_121878_(), state);
        islet.busy.add(column(pos.m_123341_(), pos.m_123343_()));
    }

    /** Îlots de la nation de {@code plan}, figés une seule fois par clé. */
    static List<Islet> of(StoryPlan plan) {
        String key = plan.seed + ":" + plan.island.getId() + ":" + plan.cx + ":" + plan.cz;
        // computeIfAbsent runs design once per key, and all generation threads then share the same
        // islets. The key holds neither sea nor radius, so design reads both from the first plan
        // that asks.
        return CACHE.computeIfAbsent(key, k -> design(plan));
    }

    /** Répartit jusqu'à 7 îlots autour de l'île, hors de la jetée, de la bande est et de la terre. */
    private static List<Islet> design(StoryPlan plan) {
        List<Islet> islets = new ArrayList<>();
        Culture culture = culture(plan.island);
        // le bras de la jetée est LE côté réservé : aucun îlot ne s'y glisse (port dégagé).
        BlockPos dock = plan.spots.get("dock");
        // Without a "dock" spot the angle stays NaN and the 30° exclusion below is skipped.
        double dockAngle = dock == null ? Double.NaN
                : Math.atan2(dock.m_123343_() - plan.cz, dock.m_123341_() - plan.cx);
        int top = plan.sea + 1;
        int want = 7;
        for (int i = 0; i < want; i++) {
            // Islet i stays inside its own seventh of the circle, between 0.15 and 0.85 of it. Two
            // neighbours are therefore at least 0.3 × 360/7 ≈ 15.4° apart.
            double angle = (i + 0.15 + hash01(plan.seed, i, 11) * 0.7) * Math.PI * 2.0 / want;
            // The distance runs from radius + 70 up to just under radius + 160.
            double dist = plan.radius + 70.0 + hash01(plan.seed, i, 12) * 90.0;
            // The rock radius is 20 to 33, and only rocks of 28 or more get three houses.
            int rock = 20 + (int) (hash01(plan.seed, i, 13) * 14.0);
            int ix = plan.cx + (int) Math.round(Math.cos(angle) * dist);
            int iz = plan.cz + (int) Math.round(Math.sin(angle) * dist);
            // on écarte les îlots à moins de 30° de la jetée, puis ceux de la bande est face au centre.
            if (!Double.isNaN(dockAngle)) {
                // atan2(sin, cos) folds the difference into [-π, π], so 350° against 10° counts as
                // 20°, not 340°.
                double apart = Math.abs(Math.atan2(Math.sin(angle - dockAngle), Math.cos(angle - dockAngle)));
                if (apart < Math.toRadians(30)) {
                    continue;
                }
            }
            // For example, a rock of 20 east of the centre is dropped when its z lies within 35
            // blocks of cz + 5.
            if (ix > plan.cx && Math.abs(iz - (plan.cz + 5)) < rock + 16) {
                continue;
            }
            // garde-mains : évite la terre de l'île principale (échantillonnage léger du rocher + marges).
            boolean onLand = false;
            // Samples every 6 blocks across a square of half-width rock + 12, the same margin
            // buildChunk uses for its reach. Any hit drops the whole islet, so fewer than seven
            // may come out, possibly none.
            for (int cx = -rock - 12; cx <= rock + 12 && !onLand; cx += 6) {
                for (int cz = -rock - 12; cz <= rock + 12 && !onLand; cz += 6) {
                    onLand = plan.covers(ix + cx, iz + cz);
                }
            }
            if (onLand) {
                continue;
            }

            Islet islet = new Islet(ix, iz, rock, new HashMap<>(), new HashSet<>());
            // lotissement : quelques maisons tournées vers le centre de l'îlot.
            int maisons = rock >= 28 ? 3 : 2;
            double spin = hash01(plan.seed, i, 14) * Math.PI * 2.0;
            for (int k = 0; k < maisons; k++) {
                // Houses are spread evenly around the islet at half the rock radius. A rock of 20
                // with two houses puts them 10 blocks out, opposite each other.
                double dir = spin + k * Math.PI * 2.0 / maisons;
                int hx = ix + (int) Math.round(Math.cos(dir) * rock * 0.5);
                int hz = iz + (int) Math.round(Math.sin(dir) * rock * 0.5);
                BlockPos origin = new BlockPos(hx, top, hz);
                int rot = HouseTemplates.facing(ix - hx, iz - hz);
                for (HouseTemplates.Step step : HouseTemplates.shell(culture, origin, rot,
                        (int) (hash01(plan.seed, i * 8 + k, 15) * 4096.0))) {
                    put(islet, step.pos(), step.state());
                    if (step.pos2() != null && step.state2() != null) {
                        put(islet, step.pos2(), step.state2());
                    }
                }
            }
            // le phare au centre : trois blocs de fût surmontés d'une lanterne posée.
            for (int up = 1; up <= 3; up++) {
                // Every block here and in the walkway lies between sea and top + 20, the only
                // heights buildChunk copies from build.
                put(islet, new BlockPos(ix, top + up, iz), Blocks.f_50479_.m_49966_());
            }
            put(islet, new BlockPos(ix, top + 4, iz), Blocks.f_50681_.m_49966_()
                    .m_61124_(LanternBlock.f_153459_, false));
            // la passerelle : une rangée de planches vers le large, avec un fût et une lanterne au bout.
            double face = Math.atan2(iz - plan.cz, ix - plan.cx);
            for (int step = rock - 4; step <= rock + 9; step++) {
                int px = ix + (int) Math.round(Math.cos(face) * step);
                int pz = iz + (int) Math.round(Math.sin(face) * step);
                put(islet, new BlockPos(px, plan.sea, pz), Blocks.f_50741_.m_49966_());
                if (step == rock + 9) {
                    put(islet, new BlockPos(px, plan.sea + 1, pz), Blocks.f_50479_.m_49966_());
                    put(islet, new BlockPos(px, plan.sea + 2, pz), Blocks.f_50681_.m_49966_());
                }
            }
            islets.add(islet);
        }
        // The list is unmodifiable; the maps inside each Islet are filled only here and only read
        // afterwards.
        return List.copyOf(islets);
    }

    /** Surface d'un îlot selon l'escale et la distance au centre. */
    private static BlockState surface(StoryIsland island, double distance, int rock, int x, int z) {
        return switch (island) {
            // (x + z & 3) groups as ((x + z) & 3) and stays 0 to 3 for negative sums too. One
            // column in four along each diagonal differs, as do the outer 7 blocks.
            case WATER_7 -> (distance > rock - 7 || (x + z & 3) == 0)
                    ? Blocks.f_50387_.m_49966_() : Blocks.f_50222_.m_49966_();
            case ALABASTA -> Blocks.f_49992_.m_49966_();
            case SABAODY -> Blocks.f_50440_.m_49966_();
            // >> 1 floors for negatives, giving a checker of 2×2 tiles with no seam at 0.
            default -> ((x >> 1) + (z >> 1) & 1) == 0
                    ? Blocks.f_50472_.m_49966_() : Blocks.f_50542_.m_49966_();
        };
    }

    /** Matière du corps de l'îlot sous la surface, selon l'escale. */
    private static BlockState fill(StoryIsland island) {
        return switch (island) {
            case ALABASTA -> Blocks.f_50062_.m_49966_();
            case SABAODY -> Blocks.f_50493_.m_49966_();
            default -> Blocks.f_50069_.m_49966_();
        };
    }

    /** Arbre, ou palmier pour Alabasta, planté en {@code (x,z)} au-dessus de {@code top}. */
    private static void tree(WorldGenLevel level, BlockPos.MutableBlockPos mu, StoryIsland island,
            int x, int z, int top, int chunkMinX, int chunkMinZ) {
        boolean palm = island == StoryIsland.ALABASTA;
        BlockState trunk = (palm ? Blocks.f_50002_ : Blocks.f_220832_).m_49966_();
        BlockState crown = (palm ? Blocks.f_50053_ : Blocks.f_220838_).m_49966_()
                .m_61124_(LeavesBlock.f_54419_, true);
        int height = palm ? 5 : 6;
        for (int h = 1; h <= height; h++) {
            level.m_7731_(mu.m_122178_(x, top + h, z), trunk, 2);
        }
        // couronne en losange (en croix pour le palmier) plus une tête, bornée à ce chunk.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int d = Math.abs(dx) + Math.abs(dz);
                // Skips the trunk column and keeps Manhattan distance ≤ 3, a diamond whose corners
                // at 4 drop out. The palm keeps only the two axes, up to 2.
                if (d == 0 || d > (palm ? 2 : 3) || (palm && dx != 0 && dz != 0)) {
                    continue;
                }
                // Crown blocks outside this chunk are dropped rather than written into a
                // neighbour.
                if (x + dx < chunkMinX || x + dx > chunkMinX + 15 || z + dz < chunkMinZ || z + dz > chunkMinZ + 15) {
                    continue;
                }
                level.m_7731_(mu.m_122178_(x + dx, top + height, z + dz), crown, 2);
            }
        }
        level.m_7731_(mu.m_122178_(x, top + height + 1, z), crown, 2);
    }

    /**
     * Construit les îlots qui touchent ce chunk : le RELIEF (rocher, surface et corps), l'air au-dessus, les arbres du cœur,
     * les CONSTRUCTIONS figées d'avance, puis les habitants. Retour : un îlot touche-t-il ce chunk ?
     */
    static boolean buildChunk(WorldGenLevel level, StoryPlan plan, int chunkMinX, int chunkMinZ) {
        boolean any = false;
        BlockPos.MutableBlockPos mu = new BlockPos.MutableBlockPos();
        int top = plan.sea + 1;
        for (Islet islet : of(plan)) {
            // The bounding box on radius + 12 is wide enough for the walkway end at radius + 9.
            int reach = islet.radius + 12; // rocher + marge
            if (islet.x + reach < chunkMinX || islet.x - reach > chunkMinX + 15
                    || islet.z + reach < chunkMinZ || islet.z - reach > chunkMinZ + 15) {
                continue;
            }
            any = true;
            for (int lx = 0; lx < 16; lx++) {
                for (int lz = 0; lz < 16; lz++) {
                    int x = chunkMinX + lx;
                    int z = chunkMinZ + lz;
                    double d = Math.sqrt((double) (x - islet.x) * (x - islet.x)
                            + (double) (z - islet.z) * (z - islet.z));
                    boolean builtHere = islet.busy.contains(column(x, z));
                    if (d <= islet.radius) {
                        // la surface vaut top au cœur et descend vers la mer sur les 5 derniers blocs du rayon.
                        int surface = top - (int) Math.round(Math.max(0, d - (islet.radius - 5.0)) * 1.3);
                        // The fill reaches one block below the seabed so the rock joins it. When
                        // the seabed is higher, only the surface block is set.
                        int ground = Math.min(surface, level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1);
                        for (int y = Math.max(level.m_141937_() + 1, ground); y <= surface; y++) {
                            level.m_7731_(mu.m_122178_(x, y, z), y == surface
                                    ? surface(plan.island, d, islet.radius, x, z) : fill(plan.island), 2);
                        }
                        // on vide l'air au-dessus du rocher
                        for (int y = surface + 1; y <= top + 20; y++) {
                            mu.m_122178_(x, y, z);
                            BlockState here = level.m_8055_(mu);
                            // Only heights from sea upward are emptied, and air is left alone.
                            // Leaves given the property true in tree() are kept, otherwise trees
                            // planted from earlier columns would lose their crown when later
                            // columns are cleared.
                            if (y > plan.sea - 1 && !here.m_60795_()
                                    && !(here.m_60734_() instanceof LeavesBlock && here.m_61143_(LeavesBlock.f_54419_))) {
                                level.m_7731_(mu, Blocks.f_50016_.m_49966_(), 2);
                            }
                        }
                        // arbres du cœur, hors bâti et loin des murs, pour Alabasta et Sabaody seulement.
                        boolean core = d < islet.radius - 8.0 && surface == top;
                        if (core && !builtHere && (plan.island == StoryIsland.ALABASTA
                                || plan.island == StoryIsland.SABAODY)
                                && hash01(plan.seed, x * 31 + 7, z * 17 + 3)
                                < (plan.island == StoryIsland.SABAODY ? 0.035 : 0.02)
                                && !islet.busy.contains(column(x + 1, z)) && !islet.busy.contains(column(x - 1, z))
                                && !islet.busy.contains(column(x, z + 1)) && !islet.busy.contains(column(x, z - 1))) {
                            tree(level, mu, plan.island, x, z, top, chunkMinX, chunkMinZ);
                        }
                    }
                    // This runs after the terrain and the air clearing, so prepared blocks are not
                    // overwritten. It also covers walkway columns outside the disc.
                    if (builtHere) {
                        for (int y = plan.sea; y <= top + 20; y++) {
                            BlockState b = islet.build.get(BlockPos.m_121882_(x, y, z));
                            if (b != null) {
                                level.m_7731_(mu.m_122178_(x, y, z), b, 2);
                            }
                        }
                    }
                }
            }
            // peuplement : deux habitants qui restent sur leur îlot (rayon de retour = rocher - 4).
            if (islet.x < chunkMinX || islet.x > chunkMinX + 15
                    || islet.z < chunkMinZ || islet.z > chunkMinZ + 15) {
                continue; // les habitants ne naissent que dans le chunk qui CONTIENT le centre
            }
            // Only the centre chunk gets residents, so each islet receives exactly two each time
            // that chunk is generated.
            for (int k = 0; k < 2; k++) {
                try {
                    Entity resident = EntityType.f_20492_.m_20615_(level.m_6018_());
                    if (resident != null) {
                        // Next to the lighthouse column, at (x+1, z+1) and (x+2, z+1), one block
                        // above the surface, facing opposite ways.
                        BlockPos nest = new BlockPos(islet.x + 1 + k, top + 1, islet.z + 1);
                        resident.m_7678_(nest.m_123341_() + 0.5, nest.m_123342_(), nest.m_123343_() + 0.5, k * 180f, 0f);
                        if (resident instanceof Mob mob) {
                            mob.m_6518_(level, level.m_6436_(nest),
                                    MobSpawnType.STRUCTURE, null, null);
                            mob.m_21530_();
                            // The home radius is rock − 4, that is 16 to 29.
                            mob.m_21446_(nest, islet.radius - 4);
                        }
                        resident.getPersistentData().m_128359_("RoadToLaughTaleResident", plan.island.getId());
                        level.m_47205_(resident);
                    }
                } catch (RuntimeException error) { // on saute l'habitant, pas le chunk.
                    RoadToLaughTale.LOGGER.debug("Habitant d'ilot impossible a creer.", error);
                }
            }
        }
        // This is true as soon as a reach box overlaps the chunk, even if no column in it falls
        // inside a disc.
        return any;
    }
}
