package xyz.sysaro.roadtolaughtale.world.features;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;

/**
 * The structural recipe of an island, derived from its road.
 *
 * The heightmap and the blocks both read from the same plan. Every decision
 * (orientation, shrine position, camps) is drawn from the seed and the island:
 * fully reproducible, independent of the order of chunk generation.
 *
 * The plan is built once per island, cached, and then consulted from the
 * terrain pass, the structures pass and the spawns pass alike.
 */
public final class IslandPlan {

    /** No terrain imposed on this column. */
    public static final int NONE = Integer.MIN_VALUE;

    /** Smooth platform imposed on the drawn ground, feathered at its edge. */
    public record Pad(int x, int z, double radius, double falloff, int y) {
    }

    /** Fire plus four tent slots. {@code flagSlot} is the slot holding the flag. */
    public record Camp(int index, int x, int z, int y, int tents, int flagSlot) {
    }

    /** A structure piece of the plan; {@code near} tests whether a column is within its reach. */
    public record Piece(int kind, int x, int z, int y, int w, int l, int h,
                        boolean alongX, int style, int reach) {
        public boolean near(int cx, int cz) {
            return Math.abs(cx - x) <= reach && Math.abs(cz - z) <= reach;
        }
    }

    private static final Map<Key, IslandPlan> CACHE = new ConcurrentHashMap<>();

    public final long seed;
    public final RoadIslandLayout.Island island;
    public final RoadPoneglyph road;

    /** Island centre and radius (copied from the layout). */
    public final int cx;
    public final int cz;
    public final int radius;

    /** {@code radius / 90}. */
    public final double scale;

    /** Main island axis in radians, 0 / 90 / 180 / 270 degrees. */
    public final double heading;
    public final double cos;
    public final double sin;

    public final int sea;

    /** Theme chosen from the road. */
    public final IslandTheme theme;

    /** Centre du plateau du sanctuaire. */
    int shrineX;
    int shrineZ;
    int shrineY;

    /** The shrine's orientation, drawn from the seed. */
    boolean shrineAlongX;

    /** Garde autour du sanctuaire qu'aucun camp ne doit envahir. */
    double shrineClear = 9.0;

    /** Position du capitaine. */
    int captainX;
    int captainZ;

    /** Pads in placement order; {@link #ground} applies them in this order. */
    final List<Pad> pads = new ArrayList<>();

    final List<Camp> camps = new ArrayList<>();
    final List<Piece> pieces = new ArrayList<>();

    /** Extra data attached to the plan by other passes. */
    Object extra;

    private IslandPlan(long seed, RoadIslandLayout.Island island, int sea) {
        this.seed = seed;
        this.island = island;
        this.road = island.road();
        this.cx = island.x();
        this.cz = island.z();
        this.radius = island.radius();
        this.scale = island.radius() / 90.0;
        // & 3 keeps the quarter in 0..3 even if the hash reaches 1.0.
        int quarter = (int) (RoadIslandLayout.hash01(seed, island.x(), island.z(), 500) * 4) & 3;
        this.heading = quarter * Math.PI / 2.0;
        // Rounding makes cos and sin exactly -1, 0 or 1, so rotations map whole blocks onto whole
        // blocks.
        this.cos = Math.round(Math.cos(heading));
        this.sin = Math.round(Math.sin(heading));
        this.sea = sea;
        this.theme = IslandTheme.of(island.road());
        // Order matters: the theme sets the shrine and its pad first, because planCamps reads the
        // shrine position, shrineClear and existing pads.
        theme.design(this);
        IslandPirates.planCamps(this);
        // A theme may set the captain's position itself; otherwise it is taken
        // from the island centre.
        if (captainX == 0 && captainZ == 0) {
            approachFrom(cx, cz, 11);
        }
    }

    public static IslandPlan of(long seed, RoadIslandLayout.Island island, int sea) {
        Key key = new Key(seed, island, sea);
        IslandPlan plan = CACHE.get(key);
        if (plan == null) {
            plan = new IslandPlan(seed, island, sea);
            // The whole cache is dropped past 64 entries. Plans rebuild deterministically from the
            // key, so the rebuilt plans match.
            if (CACHE.size() > 64) {
                CACHE.clear();
            }
            // Two threads may build the same plan; putIfAbsent keeps the first, so all callers
            // share one instance.
            IslandPlan existing = CACHE.putIfAbsent(key, plan);
            if (existing != null) {
                plan = existing;
            }
        }
        return plan;
    }

    private record Key(long seed, RoadIslandLayout.Island island, int sea) {
    }

    // --- accesseurs stables pour les passes externes ----------------------

    public int shrineX() { return shrineX; }
    public int shrineZ() { return shrineZ; }
    public int shrineY() { return shrineY; }
    public java.util.List<Camp> camps() { return camps; }

    /** L'axe principal de l'ile suit l'un des deux axes de generation. */
    public boolean headingAlongX() {
        return cos != 0.0;
    }

    // --- rotation -----------------------------------------------------------

    public double u(int x, int z) {
        // u runs along the heading and v across it. At 90°, u = z − cz and v = −(x − cx); worldX
        // and worldZ invert this.
        return (x - cx) * cos + (z - cz) * sin;
    }

    public double v(int x, int z) {
        return -(x - cx) * sin + (z - cz) * cos;
    }

    public int worldX(double u, double v) {
        return cx + (int) Math.round(u * cos - v * sin);
    }

    public int worldZ(double u, double v) {
        return cz + (int) Math.round(u * sin + v * cos);
    }

    public double distanceToCenter(int x, int z) {
        double dx = x - cx;
        double dz = z - cz;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // --- heightfield --------------------------------------------------------

    /**
     * Raw, unflattened ground elevation at this column (land only).
     * NaN if the theme does not allow construction here.
     */
    public double rawGround(int x, int z) {
        return theme.rawGround(this, x, z);
    }

    /**
     * Definitive ground elevation: the theme's topography flattened by the
     * pads, each feathered by a smooth falloff. This is the single source of
     * truth for terrain, structures and spawns.
     *
     * @return {@link #NONE} where the theme does not allow construction.
     */
    public int ground(int x, int z) {
        double h = theme.rawGround(this, x, z);
        if (Double.isNaN(h)) {
            return NONE;
        }
        // Pads blend in list order, each from the already flattened height, so a later pad wins
        // where pads overlap.
        for (Pad pad : pads) {
            double dx = x - pad.x;
            double dz = z - pad.z;
            double outer = pad.radius + pad.falloff;
            double d2 = dx * dx + dz * dz;
            // Columns at or beyond radius + falloff are untouched by this pad.
            if (d2 >= outer * outer) {
                continue;
            }
            double d = Math.sqrt(d2);
            // Inside the radius the height becomes exactly pad.y; across the falloff it blends
            // back toward the current height.
            double w = d <= pad.radius ? 1.0
                    : 1.0 - FeatureTerrain.smooth((d - pad.radius) / pad.falloff);
            h += (pad.y - h) * w;
        }
        return (int) Math.round(h);
    }

    /** True if the column lies within {@code margin} of a pad. */
    public boolean reserved(int x, int z, double margin) {
        for (Pad pad : pads) {
            double dx = x - pad.x;
            double dz = z - pad.z;
            double r = pad.radius + margin;
            // Unlike free, this test includes the boundary and adds no 2-block margin.
            if (dx * dx + dz * dz <= r * r) {
                return true;
            }
        }
        return false;
    }

    /** Available if no pad comes within {@code radius} (plus two blocks) of the position. */
    public boolean free(int x, int z, double radius) {
        for (Pad pad : pads) {
            double dx = x - pad.x;
            double dz = z - pad.z;
            double r = pad.radius + radius + 2;
            if (dx * dx + dz * dz < r * r) {
                return false;
            }
        }
        return true;
    }

    // --- construction du plan ----------------------------------------------

    Pad addPad(int x, int z, double radius, double falloff) {
        double raw = rawGround(x, z);
        // The pad stays at least 2 above sea, even where the theme gives no ground.
        int y = Double.isNaN(raw) ? sea + 2 : Math.max(sea + 2, (int) Math.round(raw));
        return addPad(x, z, radius, falloff, y);
    }

    Pad addPad(int x, int z, double radius, double falloff, int y) {
        Pad pad = new Pad(x, z, radius, falloff, y);
        pads.add(pad);
        return pad;
    }

    void addPiece(Piece piece) {
        pieces.add(piece);
    }

    /**
     * Place the shrine plateau at the centre of the 16x16 tile holding the
     * theme's ideal point.
     */
    void placeShrine(int idealX, int idealZ, double clearance) {
        // Snapping to a multiple of 16 floors negative values too: 37 gives 40 and −3 gives −8.
        shrineX = (idealX >> 4 << 4) + 8;
        shrineZ = (idealZ >> 4 << 4) + 8;
        shrineClear = clearance;
        shrineAlongX = RoadIslandLayout.hash01(seed, cx, cz, 501) < 0.5;
        Pad pad = addPad(shrineX, shrineZ, clearance, 6);
        shrineY = pad.y;
    }

    /**
     * Set the captain's position {@code distance} blocks from the shrine,
     * towards the given point.
     */
    void approachFrom(int fromX, int fromZ, int distance) {
        double dx = fromX - shrineX;
        double dz = fromZ - shrineZ;
        double len = Math.sqrt(dx * dx + dz * dz);
        // If the point is within a block of the shrine, the heading direction is used instead, so
        // we never divide by zero.
        if (len < 1.0) {
            dx = cos;
            dz = sin;
            len = 1.0;
        }
        captainX = shrineX + (int) Math.round(dx / len * distance);
        captainZ = shrineZ + (int) Math.round(dz / len * distance);
    }

    /** Seeded hash of two coordinates and a salt. */
    double hash(int a, int b, int salt) {
        return RoadIslandLayout.hash01(seed, a, b, salt);
    }
}
