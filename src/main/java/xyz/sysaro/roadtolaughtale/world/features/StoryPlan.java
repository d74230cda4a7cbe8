package xyz.sysaro.roadtolaughtale.world.features;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;

/**
 * Le PLAN d'une nation : construit UNE fois, gardé en cache puis partagé par tous les threads de génération.
 *
 * Le plan porte les COORDONNÉES LOCALES {@code (u,v)} de la nation et le passage monde↔local (rotation par quart de tour
 * autour du centre). Les briques de construction ({@link Pad}, {@link Piece}, {@link Pier}…) vivent en local.
 */
public final class StoryPlan {

    // ─── rôles de PNJ demandés par un plan ────────────────────────────────────────────────────────────────────

    public static final int NONE = Integer.MIN_VALUE;
    public static final int SPAWN_VILLAGER = 0;
    public static final int SPAWN_DESERT_VILLAGER = 1;
    public static final int SPAWN_PIRATE = 2;

    // ─── briques de construction, en coordonnées de la nation ─────────────────────────────────────────────────

    /**
     * Un gabarit aligné sur les axes locaux : centre {@code (u,v)}, demi-tailles {@code (hu,hv)}, hauteur {@code h}.
     * {@code kind}, {@code style} et {@code data} choisissent le rendu ; {@code margin} élargit l'empreinte.
     */
    public record Piece(int kind, int u, int v, int y, int hu, int hv, int h,
            int style, int data, int margin) {

        public boolean near(int pu, int pv) {
            // Bounds are inclusive and widened by margin: u 10, hu 3 and margin 1 accept pu 6 to
            // 14.
            return Math.abs(pu - u) <= hu + margin && Math.abs(pv - v) <= hv + margin;
        }
    }

    /** Podium qui aplanit le terrain à la hauteur {@code y} dans {@code radius}, raccordé sur {@code falloff}. */
    public record Pad(int u, int v, double radius, double falloff, int y) {
    }

    /** Jetée partant de {@code (u,v)} dans la direction {@code (du,dv)}, tablier à {@code deckY}. */
    public record Pier(int u, int v, int du, int dv, int length, int deckY) {
    }

    /** Poneglyphe de lore posé au sol en {@code (u,v)}, orienté selon {@code (du,dv)}. */
    public record Lore(LorePoneglyph lore, int u, int v, int floorY, int du, int dv) {
    }

    /** PNJ à faire naître, en coordonnées monde, avec son rayon de retour. */
    public record Spawn(int kind, int x, int y, int z, int homeRadius) {
    }

    // ─── cache JVM ────────────────────────────────────────────────────────────────────────────────────────────

    private static final Map<Key, StoryPlan> CACHE = new ConcurrentHashMap<>();

    public final long seed;
    public final StoryIslandLayout.Placed placed;
    public final StoryIsland island;
    public final int cx, cz, radius, sea;
    /** Rotation monde↔local : {@code wx = cx + u·cos − v·sin} ; {@code wz = cz + u·sin + v·cos}. */
    public final int cos, sin;
    public final StoryTheme theme;

    final List<Pad> pads = new ArrayList<>();
    final List<Piece> pieces = new ArrayList<>();
    /** Jetées du plan. */
    final List<Pier> piers = new ArrayList<>();
    /** Poneglyphes de lore posés dans la nation. */
    final List<Lore> lore = new ArrayList<>();
    final List<Spawn> spawns = new ArrayList<>();
    /** Points nommés de la nation (dont {@code dock}), en monde. */
    final Map<String, BlockPos> spots = new LinkedHashMap<>();
    /** Points de retour des habitants de la cité. */
    final List<BlockPos> homes = new ArrayList<>();
    /** Points de marché de la cité. */
    final List<BlockPos> markets = new ArrayList<>();

    /** Taille d'un casier de l'index spatial, en blocs. */
    private static final int BUCKET = 16;
    private int bucketU0, bucketV0, bucketsU, bucketsV;
    /** Index spatial des pièces : une grille de casiers de {@link #BUCKET} blocs en {@code (u,v)}. */
    private List<List<Piece>> buckets = List.of();

    /** Vues figées et non modifiables de {@link #homes} et {@link #markets}. */
    private List<BlockPos> homesView = List.of();
    private List<BlockPos> marketsView = List.of();

    /** Donnée libre attachée au plan. */
    Object extra;

    private StoryPlan(long seed, StoryIslandLayout.Placed placed, int sea) {
        this.seed = seed;
        this.placed = placed;
        this.island = placed.island();
        this.cx = placed.x();
        this.cz = placed.z();
        this.radius = placed.radius();
        this.sea = sea;
        // quart de tour STABLE de la nation : toutes les maisons partagent UNE orientation.
        int quarter = (int) (RoadIslandLayout.hash01(seed, placed.x(), placed.z(), 950) * 4) & 3;
        this.cos = quarter == 0 ? 1 : quarter == 2 ? -1 : 0;
        this.sin = quarter == 1 ? 1 : quarter == 3 ? -1 : 0;
        // cos, sin and the centre are set before theme.design(this) receives the plan, because
        // spot, home, market and spawn convert with them. annexes is a field initializer, so it
        // already exists even though it is declared lower down.
        this.theme = StoryTheme.of(island);
        theme.design(this);
        // index runs once, after design, so pieces added later never reach the buckets. homes and
        // markets are copied here too, and later additions stay out of the views.
        index();
        this.homesView = Collections.unmodifiableList(new ArrayList<>(homes));
        this.marketsView = Collections.unmodifiableList(new ArrayList<>(markets));
    }

    // ─── index spatial ────────────────────────────────────────────────────────────────────────────────────────

    private void index() {
        if (pieces.isEmpty()) {
            return;
        }
        int nu = Integer.MAX_VALUE, xu = Integer.MIN_VALUE, nv = Integer.MAX_VALUE, xv = Integer.MIN_VALUE;
        for (Piece p : pieces) {
            nu = Math.min(nu, p.u() - p.hu() - p.margin());
            xu = Math.max(xu, p.u() + p.hu() + p.margin());
            nv = Math.min(nv, p.v() - p.hv() - p.margin());
            xv = Math.max(xv, p.v() + p.hv() + p.margin());
        }
        // floorDiv puts −1 in bucket −1, not 0. For example, footprints from u −20 to 35 give
        // bucketU0 = −2 and bucketsU = 5.
        bucketU0 = Math.floorDiv(nu, BUCKET);
        bucketV0 = Math.floorDiv(nv, BUCKET);
        bucketsU = Math.floorDiv(xu, BUCKET) - bucketU0 + 1;
        bucketsV = Math.floorDiv(xv, BUCKET) - bucketV0 + 1;
        // The grid is row-major over (bu, bv), and empty buckets stay null.
        List<List<Piece>> grid = new ArrayList<>(Collections.nCopies(bucketsU * bucketsV, (List<Piece>) null));
        // Each piece goes into every bucket its footprint (margin included) touches, so near only
        // needs the point's own bucket.
        for (Piece p : pieces) {
            int bu0 = Math.floorDiv(p.u() - p.hu() - p.margin(), BUCKET) - bucketU0;
            int bu1 = Math.floorDiv(p.u() + p.hu() + p.margin(), BUCKET) - bucketU0;
            int bv0 = Math.floorDiv(p.v() - p.hv() - p.margin(), BUCKET) - bucketV0;
            int bv1 = Math.floorDiv(p.v() + p.hv() + p.margin(), BUCKET) - bucketV0;
            for (int bu = bu0; bu <= bu1; bu++) {
                for (int bv = bv0; bv <= bv1; bv++) {
                    int i = bu * bucketsV + bv;
                    List<Piece> list = grid.get(i);
                    if (list == null) {
                        list = new ArrayList<>(4);
                        grid.set(i, list);
                    }
                    list.add(p);
                }
            }
        }
        buckets = grid;
    }

    /** Pièces dont l'empreinte PEUT effleurer le point (u,v) — le chunk en tire ses candidats. */
    List<Piece> near(int u, int v) {
        if (buckets.isEmpty()) {
            return List.of();
        }
        int bu = Math.floorDiv(u, BUCKET) - bucketU0;
        int bv = Math.floorDiv(v, BUCKET) - bucketV0;
        if (bu < 0 || bv < 0 || bu >= bucketsU || bv >= bucketsV) {
            return List.of();
        }
        List<Piece> list = buckets.get(bu * bucketsV + bv);
        // Callers still check Piece.near, because a bucket holds every piece that reaches any of
        // its cells.
        return list == null ? List.of() : list;
    }

    // ─── accès aux données du plan ────────────────────────────────────────────────────────────────────────────

    /** Points de retour des habitants (vue non-modifiable). */
    public List<BlockPos> homes() {
        return homesView;
    }

    /** Points de marché (vue non-modifiable). */
    public List<BlockPos> markets() {
        return marketsView;
    }

    // ─── cycle de vie cache ───────────────────────────────────────────────────────────────────────────────────

    /** Plan de la nation, pris dans le cache ou construit puis partagé. */
    public static StoryPlan of(long seed, StoryIslandLayout.Placed placed, int sea) {
        Key key = new Key(seed, placed, sea);
        // The plan is built outside any lock. Two threads can build the same plan; putIfAbsent
        // keeps the first and the other copy is dropped.
        StoryPlan plan = CACHE.get(key);
        if (plan == null) {
            plan = new StoryPlan(seed, placed, sea);
            // cache borné : vidé au-delà de 64 plans.
            if (CACHE.size() > 64) {
                CACHE.clear();
            }
            StoryPlan previous = CACHE.putIfAbsent(key, plan);
            if (previous != null) {
                plan = previous;
            }
        }
        return plan;
    }

    private record Key(long seed, StoryIslandLayout.Placed placed, int sea) {
    }

    // ─── géométrie monde ↔ local ──────────────────────────────────────────────────────────────────────────────

    /** Coordonnée locale {@code u} d'un point monde (rotation par quart de tour autour du centre). */
    public int u(int wx, int wz) {
        // This is the transpose of the quarter-turn rotation, hence its inverse. With cos 0 and
        // sin 1, world offset (5, 0) gives (u, v) = (0, −5), and worldX/worldZ turn it back into
        // (cx + 5, cz).
        int du = wx - cx, dv = wz - cz;
        return du * cos + dv * sin;
    }

    public int v(int wx, int wz) {
        int du = wx - cx, dv = wz - cz;
        return -du * sin + dv * cos;
    }

    /** L'inverse de {@link #u}/{@link #v}. */
    public int worldX(int u, int v) {
        return cx + u * cos - v * sin;
    }

    public int worldZ(int u, int v) {
        return cz + u * sin + v * cos;
    }

    /** Direction PHYSIQUE d'un déplacement du plan vers le monde, sous la rotation de la nation. */
    public Direction dir(int du, int dv) {
        // Any X component wins over Z, so a diagonal maps to EAST or WEST, and (0, 0) gives NORTH.
        int wx = du * cos - dv * sin;
        int wz = du * sin + dv * cos;
        if (wx > 0) {
            return Direction.EAST;
        }
        if (wx < 0) {
            return Direction.WEST;
        }
        return wz > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** Axe MONDE d'un axe local ({@code u} ou {@code v}), sous la rotation de la nation. */
    public Direction.Axis axis(boolean alongU) {
        // When cos ≠ 0 the local u axis lies along world X; otherwise it lies along Z.
        boolean uIsX = cos != 0;
        return alongU == uIsX ? Direction.Axis.X : Direction.Axis.Z;
    }

    /** Point monde d'une coordonnée du plan. */
    public BlockPos world(int u, int y, int v) {
        return new BlockPos(worldX(u, v), y, worldZ(u, v));
    }

    /** Le point monde tombe-t-il dans l'île ou l'une de ses annexes ? */
    public boolean covers(int wx, int wz) {
        if (placed.contains(wx, wz)) {
            return true;
        }
        if (annexes.isEmpty()) {
            return false;
        }
        // Annex boxes are in local coordinates and inclusive.
        int pu = u(wx, wz), pv = v(wx, wz);
        for (int[] a : annexes) {
            if (pu >= a[0] && pu <= a[1] && pv >= a[2] && pv <= a[3]) {
                return true;
            }
        }
        return false;
    }

    /** Cette nation TOUCHE-T-ELLE le bloc ? (disque de l'île qui déborde sur lui, ou annexe.) */
    public boolean touchesChunk(int chunkMinX, int chunkMinZ) {
        // point du bloc le PLUS PROCHE du centre : distance projetée ≤ rayon ⇔ un bout d'île tombe dedans.
        int px = Math.max(chunkMinX, Math.min(cx, chunkMinX + 15));
        int pz = Math.max(chunkMinZ, Math.min(cz, chunkMinZ + 15));
        if (placed.distanceSq(px, pz) <= (long) (radius + 1) * (radius + 1)) {
            return true;
        }
        // une annexe peut déborder du disque : on la teste aussi.
        if (annexes.isEmpty()) {
            return false;
        }
        // A quarter turn maps an axis-aligned square to an axis-aligned square, so two opposite
        // corners give its exact local bounds.
        int au0 = u(chunkMinX, chunkMinZ), au1 = u(chunkMinX + 15, chunkMinZ + 15);
        int av0 = v(chunkMinX, chunkMinZ), av1 = v(chunkMinX + 15, chunkMinZ + 15);
        int loU = Math.min(au0, au1), hiU = Math.max(au0, au1);
        int loV = Math.min(av0, av1), hiV = Math.max(av0, av1);
        for (int[] a : annexes) {
            if (hiU >= a[0] && loU <= a[1] && hiV >= a[2] && loV <= a[3]) {
                return true;
            }
        }
        return false;
    }

    // ─── annexes : boîtes locales qui prolongent l'île ────────────────────────────────────────────────────────

    /** {@code {minU, maxU, minV, maxV}} en coordonnées locales, une boîte par annexe. */
    final List<int[]> annexes = new ArrayList<>();

    // ─── façonnage du terrain ─────────────────────────────────────────────────────────────────────────────────

    /** Altitude brute du thème en {@code (u,v)}, avant les podiums — {@code NaN} hors de la nation. */
    public double rawGround(int u, int v) {
        return theme.rawGround(this, u, v);
    }

    /** Altitude en {@code (u,v)}, podiums compris. */
    public int ground(int u, int v) {
        double h = theme.rawGround(this, u, v);
        if (Double.isNaN(h)) {
            // Callers must test this sentinel before using the result as a height.
            return Integer.MIN_VALUE; // hors de la nation
        }
        for (Pad pad : pads) {
            double du = u - pad.u(), dv = v - pad.v();
            double outer = pad.radius() + pad.falloff();
            double d2 = du * du + dv * dv;
            // Beyond radius + falloff the pad has no effect. With falloff 0 only d < radius passes
            // this test and gets weight 1, so the division below is never by zero.
            if (d2 >= outer * outer) {
                continue;
            }
            double d = Math.sqrt(d2);
            double w = d <= pad.radius() ? 1.0 : 1.0 - FeatureTerrain.smooth((d - pad.radius()) / pad.falloff());
            // Pads blend in insertion order. w = 1 pins h to pad.y, so a later pad covering a
            // point overrides an earlier one there.
            h += (pad.y() - h) * w;
        }
        return (int) Math.round(h);
    }

    // ─── construction (bâti du plan) ──────────────────────────────────────────────────────────────────────────

    Pad addPad(int u, int v, double radius, double falloff, int y) {
        Pad pad = new Pad(u, v, radius, falloff, y);
        pads.add(pad);
        return pad;
    }

    /** Ajoute un gabarit sans tester la place (voir {@link #freeRect}) et le rend. */
    Piece addPiece(int kind, int u, int v, int y, int hu, int hv, int h, int style, int data,
            int margin) {
        Piece p = new Piece(kind, u, v, y, hu, hv, h, style, data, margin);
        pieces.add(p);
        return p;
    }

    /** Le rectangle {@code (u,v,hu,hv)} est-il libre de toute pièce, marge comprise ? N'écrit jamais la liste. */
    boolean freeRect(int u, int v, int hu, int hv, int margin) {
        // This is a linear scan over every piece rather than the buckets, so it works while design
        // is still adding pieces. Only the margin argument widens the test; stored margins are
        // ignored, and touching edges (≤) count as taken.
        for (Piece q : pieces) {
            if (Math.abs(u - q.u()) <= hu + q.hu() + margin
                    && Math.abs(v - q.v()) <= hv + q.hv() + margin) {
                return false;
            }
        }
        return true;
    }

    void addPier(int u, int v, int du, int dv, int length, int deckY) {
        piers.add(new Pier(u, v, du, dv, length, deckY));
        // The dock point sits two blocks short of the pier end, one block above the deck. Each new
        // pier replaces "dock", which StoryIslets reads to keep islets away.
        spot("dock", u + du * (length - 2), deckY + 1, v + dv * (length - 2));
    }

    void addLore(LorePoneglyph entry, int u, int v, int floorY, int du, int dv) {
        lore.add(new Lore(entry, u, v, floorY, du, dv));
    }

    void spot(String role, int u, int y, int v) {
        // Replacing a role keeps its first place in the LinkedHashMap order.
        spots.put(role, world(u, y, v));
    }

    void home(int u, int y, int v) {
        homes.add(world(u, y, v));
    }

    void market(int u, int y, int v) {
        markets.add(world(u, y, v));
    }

    void spawn(int kind, int u, int y, int v, int homeRadius) {
        // Only x and z go through the rotation; y is kept as given.
        spawns.add(new Spawn(kind, worldX(u, v), y, worldZ(u, v), homeRadius));
    }

    /** Point nommé de la nation, en monde. */
    @Nullable
    BlockPos spot(String role) {
        return spots.get(role);
    }

    // ─── hash ─────────────────────────────────────────────────────────────────────────────────────────────────

    /** Hash stable {@code [0,1[} de la graine du plan, de {@code (a,b)} et du sel. */
    double hash(int a, int b, int salt) {
        return RoadIslandLayout.hash01(seed, a, b, salt);
    }
}
