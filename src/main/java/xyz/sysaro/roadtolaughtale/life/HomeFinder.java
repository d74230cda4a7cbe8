/*
 * Finds where residents can live or trade: island home and shop lists come from an optional
 * IslandHomes class reached by reflection, while interiorNear locates a roofed spot behind a
 * nearby door in the loaded world. The two island methods first call lookup, which resolves the
 * reflective methods once and caches them in the shared static fields. call then invokes a cached
 * method and keeps only the BlockPos results, returning an empty list when the method is absent or
 * fails. interiorNear scans for lower door halves and asks inside to walk into the house, using
 * Spots for the loaded, standable and roofed checks.
 */
package xyz.sysaro.roadtolaughtale.life;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;

/**
 * Detection des maisons.
 *
 * <p>Si la classe IslandHomes est presente, ses listes de maisons et de
 * boutiques sont lues par reflexion. Sinon, on cherche les interieurs par les
 * portes du monde charge.
 */
public final class HomeFinder {

    private static final String ISLAND_HOMES = "xyz.sysaro.roadtolaughtale.world.features.IslandHomes";

    /**
     * Volatile so that a thread seeing looked as true also sees the homes and markets values
     * written before it.
     */
    private static volatile boolean looked;
    @Nullable private static Method homes;
    @Nullable private static Method markets;

    private HomeFinder() {}

    /** Maisons de l'ile, ou une liste vide. */
    public static List<BlockPos> islandHomes(ServerLevel level, StoryIsland island) {
        // lookup must run first, or homes is still null and the result is always an empty list.
        lookup();
        return call(homes, level, island);
    }

    /** Boutiques de l'ile, ou une liste vide. */
    public static List<BlockPos> islandMarkets(ServerLevel level, StoryIsland island) {
        lookup();
        return call(markets, level, island);
    }

    private static void lookup() {
        if (looked) return;
        synchronized (HomeFinder.class) {
            // Checked again under the lock because another thread may have finished the lookup
            // while this one waited.
            if (looked) return;
            try {
                Class<?> type = Class.forName(ISLAND_HOMES);
                homes = find(type, "homes");
                markets = find(type, "markets");
                RoadToLaughTale.LOGGER.debug("Habitants : IslandHomes trouve (homes={}, markets={})",
                        homes != null, markets != null);
            } catch (ClassNotFoundException e) {
                RoadToLaughTale.LOGGER.debug("Habitants : pas d'IslandHomes, recherche de maisons par les portes.");
            } catch (LinkageError e) {
                RoadToLaughTale.LOGGER.warn("Habitants : IslandHomes illisible ({}), recherche par les portes.", e.toString());
            }
            // Set after a missing or unreadable class as well, so a failed lookup is cached and
            // never retried.
            looked = true;
        }
    }

    @Nullable
    private static Method find(Class<?> type, String name) {
        try {
            Method m = type.getMethod(name, ServerLevel.class, StoryIsland.class);
            // A method that does not return a List counts as absent, so call only ever handles
            // list results.
            return List.class.isAssignableFrom(m.getReturnType()) ? m : null;
        } catch (NoSuchMethodException | SecurityException e) {
            return null;
        }
    }

    private static List<BlockPos> call(@Nullable Method method, ServerLevel level,
                                       StoryIsland island) {
        if (method == null) return List.of();
        try {
            // The receiver is null, so only a static method works; an instance method throws, and
            // the catch below turns that into an empty list.
            Object result = method.invoke(null, level, island);
            if (!(result instanceof List<?> list)) return List.of();
            List<BlockPos> out = new ArrayList<>(list.size());
            // Elements that are not BlockPos are dropped without a log.
            for (Object o : list) if (o instanceof BlockPos pos) out.add(pos.m_7949_());
            return out;
        } catch (ReflectiveOperationException | RuntimeException e) {
            RoadToLaughTale.LOGGER.debug("Habitants : IslandHomes a echoue pour {} : {}", island.getId(), e.toString());
            return List.of();
        }
    }

    /**
     * Interieur de la maison la plus proche : une case debout et couverte
     * derriere une porte autour de {@code around} (rayon XZ en blocs).
     */
    @Nullable
    public static BlockPos interiorNear(ServerLevel level, BlockPos around, int radius, int height) {
        // One mutable cursor is reused for every block read, which is why the door position is
        // copied with m_7949_ before it is passed on.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // The scan reads (2r+1)² columns, ten heights each: radius 8 gives 289 columns and up to
        // 2890 block reads, and unloaded columns are skipped.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = around.m_123341_() + dx, z = around.m_123343_() + dz;
                if (!Spots.loaded(level, x, z)) continue;
                for (int dy = -4; dy <= 5; dy++) {
                    m.m_122178_(x, around.m_123342_() + dy, z);
                    BlockState state = level.m_8055_(m);
                    // Only the lower half is kept, so each door is examined once and not twice.
                    if (!(state.m_60734_() instanceof DoorBlock)
                            || state.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER) continue;
                    BlockPos inside = inside(level, m.m_7949_(), state.m_61143_(DoorBlock.f_52726_), height);
                    if (inside == null) continue;
                    // Distance is measured to the interior cell, not to the door, and the strict
                    // comparison keeps the first cell found on ties.
                    double d = inside.m_123331_(around);
                    if (d < bestDist) {
                        bestDist = d;
                        best = inside;
                    }
                }
            }
        }
        return best;
    }

    /** Case debout et couverte derriere la porte, d'un cote puis de l'autre.
     *  On avance jusqu'a trois cases dans la maison tant qu'elles restent
     *  debout et couvertes. */
    @Nullable
    private static BlockPos inside(ServerLevel level, BlockPos door, Direction facing, int height) {
        // The facing does not tell which side is indoors, so both sides are tried, and the first
        // side that gives a roofed standable cell wins.
        for (Direction dir : new Direction[]{facing, facing.m_122424_()}) {
            BlockPos step = door.m_121945_(dir);
            if (!Spots.loaded(level, step.m_123341_(), step.m_123343_())) continue;
            BlockPos cell = Spots.standable(level, step.m_123341_(), door.m_123342_(), step.m_123343_(), height, 1);
            if (cell == null || !Spots.roofed(level, cell)) continue;
            BlockPos deeper = cell.m_121945_(dir);
            // An unloaded next column stops the walk at the first cell rather than reading
            // unloaded blocks.
            if (!Spots.loaded(level, deeper.m_123341_(), deeper.m_123343_())) return cell;
            BlockPos further = Spots.standable(level, deeper.m_123341_(), cell.m_123342_(),
                    deeper.m_123343_(), height, 1);
            if (further == null || !Spots.roofed(level, further)) return cell;
            BlockPos deepest = further.m_121945_(dir);
            BlockPos third = Spots.loaded(level, deepest.m_123341_(), deepest.m_123343_())
                    ? Spots.standable(level, deepest.m_123341_(), further.m_123342_(), deepest.m_123343_(), height, 1)
                    : null;
            // Returns the deepest roofed standable cell reached, up to three deep; if the third
            // fails, the second is kept.
            return third != null && Spots.roofed(level, third) ? third : further;
        }
        // Neither side of the door had a roofed standable cell.
        return null;
    }
}
