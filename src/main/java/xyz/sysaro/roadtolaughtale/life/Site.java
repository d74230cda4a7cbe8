package xyz.sysaro.roadtolaughtale.life;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** One settlement area in the world and the named zones inside it. */
public final class Site {

    /** Which named zone a need falls back to when its own zone is empty. */
    private static final Map<String, String> FALLBACK = Map.of(
            "workshop", "work", "work", "market",
            "garden", "work", "noble", "market", "dock", "market",
            "guard", "market", "patrol", "market", "upper", "home", "street", "market",
            "home", "land");

    /**
     * Used as the site's key; the remaining fields fix the circle in contains() and the vertical
     * band.
     */
    public final String id;
    public final Culture culture;
    public final int cx;
    public final int cz;
    public final int radius;
    public final int minY;
    public final int maxY;

    private final Map<String, List<BlockPos>> zones = new HashMap<>();

    /** True when the ground zones (home/market/...) are exact per-structure footprints. */
    public boolean exactHomes;

    /** Place-name key, or empty if unknown. */
    public String place = "";
    /** Display name of the place. */
    public Component placeName = Component.m_237119_();

    /** Population cap, or -1 for none. */
    public int cap = -1;
    /**
     * Multiplier on the culture baseline in target(); a baseline of 20 at scale 1.5 gives 30.
     */
    public double scale = 1.0;

    /** The village plan this site belongs to, if it is one. */
    @Nullable
    public VillagePlan village;

    /** True when this site's inhabitable bed is the seabed. */
    public boolean seaFloor;

    Site(String id, Culture culture, int cx, int cz, int radius, int minY, int maxY) {
        this.id = id;
        this.culture = culture;
        this.cx = cx;
        this.cz = cz;
        this.radius = radius;
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * Appends to the bucket, creating it on first use; duplicate points are kept.
     */
    void add(String zone, BlockPos pos) {
        zones.computeIfAbsent(zone, z -> new ArrayList<>()).add(pos);
    }

    /** Replace a bucket wholesale; an empty list leaves the bucket as it is. */
    void replace(String zone, List<BlockPos> points) {
        // Stores a copy, so later changes to the caller's list do not reach the bucket.
        if (!points.isEmpty()) zones.put(zone, new ArrayList<>(points));
    }

    /**
     * Points for a named zone, walking down the fallback chain (at most six steps) so a sparse zone
     * is filled from something plausible; the "land" zone when the chain finds nothing.
     */
    public List<BlockPos> zone(String name) {
        String current = name;
        // The walk stops when FALLBACK has no entry for a zone or after six zones; "workshop"
        // tries workshop, work, then market.
        for (int depth = 0; depth < 6 && current != null; depth++, current = FALLBACK.get(current)) {
            List<BlockPos> points = zones.get(current);
            if (points == null || points.isEmpty()) continue;
            // "street" should feel inhabited: mix the market with the patrol route and the houses.
            if ("street".equals(name) && current.equals("market")) {
                List<BlockPos> mixed = new ArrayList<>(points);
                mixed.addAll(zones.getOrDefault("patrol", List.of()));
                mixed.addAll(zones.getOrDefault("home", List.of()));
                return mixed;
            }
            // The stored bucket itself is returned, not a copy; a caller changing it changes the
            // site.
            return points;
        }
        // Reached when every zone on the chain is empty, e.g. "market" has no fallback entry and
        // drops straight to "land".
        return zones.getOrDefault("land", List.of());
    }

    /** @return the zone with no fallback, for callers that treat "empty" as meaningful. */
    public List<BlockPos> exact(String name) {
        return zones.getOrDefault(name, List.of());
    }

    public boolean contains(int x, int z) {
        // Squares are taken in long so large coordinate offsets cannot overflow int.
        long dx = x - cx;
        long dz = z - cz;
        return dx * dx + dz * dz <= (long) radius * radius;
    }

    /** Population target: the culture baseline, scaled for the place, at most 64 and at most the cap. */
    public int target() {
        // Clamped to 64 while still a long, so the cast to int cannot overflow.
        int digest = (int) Math.min(64L,
                Math.round(LifeConfig.population(culture) * scale));
        // A negative cap means none; a cap of 0 gives a target of 0.
        return cap >= 0 ? Math.min(digest, cap) : digest;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(id).append(" [");
        zones.forEach((k, v) -> sb.append(k).append('=').append(v.size()).append(' '));
        return sb.append(']').toString();
    }
}
