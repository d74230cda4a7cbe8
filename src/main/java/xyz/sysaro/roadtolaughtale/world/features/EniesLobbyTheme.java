package xyz.sysaro.roadtolaughtale.world.features;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;

/**
 * Enies Lobby: a walled island inside a ring-shaped waterfall pit, with the sea train bridge, the
 * court, the tower and the Gates of Justice.
 */
final class EniesLobbyTheme extends StoryTheme {

  // Piece kinds specific to this theme.
  private static final int STATION = 20;
  /**
   * Kinds 20 to 24 are drawn by drawPiece here. Any other kind, such as the 4 used for lamps, goes
   * to StoryTheme.
   */
  private static final int GATE = 21;
  private static final int COURT = 22;
  private static final int TOWER = 23;
  private static final int FLAGPOLE = 24;

  // Radii of the island core, the stone lining, the pit rim and the outer ring.
  static final double CORE = 69;
  /**
   * terrain splits columns into bands by these radii. Each band runs from one radius up to, but
   * not including, the next, so they must stay in increasing order.
   */
  static final double LINING = 72;
  static final double RIM = 100;
  static final double RING_OUT = 106;

  // Island surface height above sea level.
  static final int TOP_Y = 6;
  // Depth of the pit floor below sea level.
  static final int PIT_DEPTH = 48;
  // Depth of the ring's water below sea level.
  static final int MOAT_DEPTH = 12;
  // Height above sea level kept clear over the pit and the ring.
  private static final int PIT_CLEAR = 16;

  // Justice tower position, half-width and storeys.
  static final int TOWER_U = -42;
  static final int TOWER_HALF = 8;
  static final int FLOOR_H = 10;
  static final int FLOORS = 4;

  // Dock, train platform and Gates of Justice positions along u.
  private static final int DOCK_U = 106;
  /**
   * The platform ends at -104. That is also where the west bridge stops and where the door leaves
   * of the gates end (GATES_U + 9).
   */
  private static final int PLATFORM_U0 = -110;
  private static final int PLATFORM_U1 = -104;
  private static final int GATES_U = -113;

  // Train bridge piers and spans over the pit, as |u| on the east side (two further out on the west).
  private static final int[] TRAIN_PIERS = {78, 79, 88, 89};
  /**
   * On the west side these shift by 2: piers at |u| 80, 81, 90 and 91, spans 74–79, 82–89 and
   * 92–101. Columns in no span keep the default deck depth of 2.
   */
  private static final int[][] TRAIN_SPANS = {{72, 77}, {80, 87}, {90, 99}};

  /** Distance from the island centre. */
  private static double r(int u, int v) {
    // Casting before multiplying keeps large u or v from overflowing int.
    return Math.sqrt((double) u * u + (double) v * v);
  }

  @Override
  double rawGround(StoryPlan plan, int u, int v) {
    // Only the island itself reports a ground height.
    return r(u, v) < LINING ? plan.sea + TOP_Y : Double.NaN;
  }

  /** Pit columns right inside the rim, where the waterfall pours in. */
  static boolean curtain(int u, int v) {
    double r = r(u, v);
    if (r < LINING || r >= RIM) {
      return false;
    }
    // A pit column belongs to the curtain when any of its four neighbours lies at or past RIM.
    // Example: (99, 0) qualifies because (100, 0) has r = 100, but (98, 0) does not.
    return r(u + 1, v) >= RIM
        || r(u - 1, v) >= RIM
        || r(u, v + 1) >= RIM
        || r(u, v - 1) >= RIM;
  }

  /** The two ladder columns leading out of the pit. */
  private static boolean rescueLadder(int u, int v) {
    // |v| = 72 equals LINING, so these are the first pit columns, right against the lining face.
    return u == 0 && Math.abs(v) == LINING;
  }

  /** The sea train bridge, east of the island. */
  private static boolean trainBridge(int u, int v) {
    // Covers u 66 to 105, crossing the lining, the pit and the ring up to the dock at DOCK_U.
    return Math.abs(v) <= 3 && u >= 66.0 && u < 106;
  }

  /** The bridge west from the island to the platform before the Gates of Justice. */
  private static boolean hesitationBridge(int u, int v) {
    // Covers u -66 down to -103, stopping where the platform begins at -104.
    return Math.abs(v) <= 2 && u <= -66.0 && u > PLATFORM_U1;
  }

  /** The platform deck west of the ring. */
  private static boolean platform(int u, int v) {
    return u >= PLATFORM_U0 && u <= PLATFORM_U1 && Math.abs(v) <= 6;
  }

  @Override
  void design(StoryPlan plan) {
    int s = plan.sea;
    int top = s + TOP_Y;

    // The dock east of the ring.
    plan.addPier(DOCK_U, 0, 1, 0, 12, s + 1);

    // The train station on the east bridge.
    plan.addPiece(STATION, 58, 0, top, 6, 6, 0, 0, 0, 0);
    plan.spot("station", 58, top + 2, 3);

    // The main gate facing the bridge.
    plan.addPiece(GATE, 42, 0, top, 2, 60, 18, 0, 0, 8);
    plan.spot("gate", 30, top + 1, 0);

    // Houses either side of the main street.
    house(plan, 26, 26, top, 5, 4, 2, 0, 7, 1);
    house(plan, 26, -26, top, 5, 4, 2, 0, 6, 1);
    house(plan, 8, 31, top, 5, 3, 2, 0, 7, 1);
    house(plan, 8, -31, top, 5, 3, 2, 0, 6, 1);

    // Flagpoles and street lamps.
    int[][] poles = {{34, 12}, {34, -12}, {16, 22}, {16, -22}};
    for (int[] p : poles) {
      plan.addPiece(FLAGPOLE, p[0], p[1], top, 0, 0, 12, 0, 0, 6);
    }
    int[] lampsU = {12, 20, 28, 36, 47, -20, -28};
    for (int lu : lampsU) {
      plan.addPiece(4, lu, 5, top, 0, 0, 3, 1, 0, 0);
      plan.addPiece(4, lu, -5, top, 0, 0, 3, 1, 0, 0);
    }

    // The court of justice, then the tower behind it.
    plan.addPiece(COURT, -4, 0, top, 10, 16, 14, 0, 0, 3);
    plan.spot("court", -4, top + 1, 0);
    plan.addPiece(TOWER, TOWER_U, 0, top, TOWER_HALF, TOWER_HALF, FLOORS, 0, 0, FLOORS - 1);

    // One spot per tower floor.
    for (int i = 0; i < FLOORS; i++) {
      // Each floor's spot is one above its slab: floor 1 at top + 1, floor 4 at top + 31.
      // tower_top and flag are at top + 41, on the terrace.
      plan.spot("tower_floor_" + (i + 1), TOWER_U, top + FLOOR_H * i + 1, 0);
    }
    plan.spot("tower_top", TOWER_U + 3, top + FLOORS * FLOOR_H + 1, -3);
    plan.spot("flag", TOWER_U, top + FLOORS * FLOOR_H + 1, 0);
    plan.spot("gates", -107, top + 1, 0);
  }

  @Override
  int terrain(
      WorldGenLevel level, RandomSource random, StoryPlan plan, int x, int z, int u, int v) {
    double r = r(u, v);
    int s = plan.sea;
    int top = s + TOP_Y;

    if (r < CORE) {
      // The island: paving over solid stone.
      FeatureTerrain.clearAbove(level, x, z, top, 40);
      set(level, x, top, z, paving(u, v));
      FeatureTerrain.fillBelow(level, x, z, top, Blocks.f_50222_.m_49966_());
      return top;
    }

    if (r < LINING) {
      // The stone lining, down to below the pit floor.
      FeatureTerrain.clearAbove(level, x, z, top, 40);
      // The lining reaches down to s - 52. That is one below the pit's lowest fill layer at s -
      // 51, so the pit never opens under it.
      for (int y = s - PIT_DEPTH - 4; y < top; y++) {
        set(level, x, y, z, wall(plan, x, y, z, s));
      }
      boolean bridge = trainBridge(u, v) || hesitationBridge(u, v);
      set(level, x, top, z, bridge ? Blocks.f_50387_.m_49966_() : Blocks.f_50222_.m_49966_());
      // Bridge cells get a railing instead of the low wall. The wall covers only the outermost
      // cells (r ≥ 70.8).
      if (bridge) {
        railing(level, plan, x, z, u, v, top);
      } else if (r >= LINING - 1.2 && !(u == 0 && Math.abs(v) >= LINING - 2)) {
        // Low wall along the edge, open above the rescue ladders.
        set(level, x, top + 1, z, Blocks.f_50609_.m_49966_());
      }
      return top;
    }

    boolean bridge = trainBridge(u, v) || hesitationBridge(u, v);

    if (r < RIM) {
      // The pit between the lining and the rim.
      pitColumn(level, plan, x, z, u, v, s);
      if (bridge) {
        bridgeOverPit(level, plan, x, z, u, v, top);
      }
      // Every column from LINING outward returns Integer.MIN_VALUE, including those past RING_OUT,
      // which are left untouched.
      return Integer.MIN_VALUE;
    }

    if (r < RING_OUT) {
      // The outer ring of sea water.
      ringColumn(level, plan, x, z, u, v, s);
      if (bridge) {
        bridgeOverRing(level, plan, x, z, u, v, top);
      }
    }
    return Integer.MIN_VALUE;
  }

  /** The island's paving: main street, the tower square and a checkered rest. */
  private BlockState paving(int u, int v) {
    if (Math.abs(v) <= 3) {
      return Math.abs(v) == 3 ? Blocks.f_50387_.m_49966_() : Blocks.f_50470_.m_49966_();
    }
    if (Math.abs(u - TOWER_U) <= 11 && Math.abs(v) <= 11) {
      return Blocks.f_50379_.m_49966_();
    }
    // floorDiv keeps every checker square 3 wide across the axes. A negative sum gives -1 from %
    // 2, which still counts as the odd colour.
    return (Math.floorDiv(u, 3) + Math.floorDiv(v, 3)) % 2 == 0
        ? Blocks.f_50222_.m_49966_()
        : Blocks.f_50387_.m_49966_();
  }

  /** Wall stone by depth, mixed by a position hash. */
  private BlockState wall(StoryPlan plan, int x, int y, int z, int s) {
    // Everything from s - 6 up uses a single block. The hashed mix changes below s - 20.
    if (y >= s - 6) {
      return Blocks.f_50222_.m_49966_();
    }
    // Folding y into the first argument gives each layer of a column its own pattern.
    double h = plan.hash(x + y * 131, z, 1700);
    if (y < s - 20) {
      return h < 0.50
          ? Blocks.f_152589_.m_49966_()
          : h < 0.80 ? Blocks.f_152551_.m_49966_() : Blocks.f_152559_.m_49966_();
    }
    return h < 0.60 ? Blocks.f_50222_.m_49966_() : Blocks.f_50224_.m_49966_();
  }

  /** Pit floor, water at the bottom, the waterfall along the rim and the rescue ladders. */
  private void pitColumn(
      WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v, int s) {
    int floor = s - PIT_DEPTH;
    // Three layers from s - 51 to s - 49, the floor block at s - 48, then one layer of water at s
    // - 47.
    for (int y = floor - 3; y <= floor; y++) {
      set(level, x, y, z, y == floor ? Blocks.f_152559_.m_49966_() : Blocks.f_152550_.m_49966_());
    }
    set(level, x, floor + 1, z, Blocks.f_49990_.m_49966_());

    boolean curtain = curtain(u, v);
    BlockState air = Blocks.f_50016_.m_49966_();
    BlockState falling = Fluids.f_76193_.m_75953_(8, true).m_76188_();
    BlockState lip = Fluids.f_76193_.m_75953_(7, false).m_76188_();

    BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    // Every cell from s - 46 to s + 16 is rewritten, which clears the space the bridge and the
    // ladders use afterwards.
    for (int y = floor + 2; y <= s + PIT_CLEAR; y++) {
      BlockState state = air;
      if (curtain && y < s) {
        // Curtain columns hold water only below sea level. The top cell at s - 1 takes the lip
        // state, and all cells below it take the falling state.
        state = y == s - 1 ? lip : falling;
      }
      cursor.m_122178_(x, y, z);
      // Writes only where the state differs. Block states are shared instances, so != serves as
      // the comparison.
      if (level.m_8055_(cursor) != state) {
        level.m_7731_(cursor, state, 2);
      }
    }

    // This must come after the air loop, or the loop would clear it. The bottom ladder replaces
    // the water cell at floor + 1, and the run climbs to s + 6, the island's surface.
    if (rescueLadder(u, v)) {
      BlockState ladder = Blocks.f_50155_.m_49966_()
          .m_61124_(LadderBlock.f_54337_, plan.dir(0, v > 0 ? 1 : -1));
      set(level, x, floor + 1, z, ladder.m_61124_(LadderBlock.f_54338_, true));
      fill(level, x, z, floor + 2, s + 6, ladder);
    }
  }

  /** Ring wall up to the moat, water above it and clear air over the sea. */
  private void ringColumn(
      WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v, int s) {
    int moat = s - MOAT_DEPTH;
    // Wall from s - 52 to s - 12, water from s - 11 to s - 1, and air from s to s + 16.
    for (int y = s - PIT_DEPTH - 4; y <= moat; y++) {
      set(level, x, y, z, wall(plan, x, y, z, s));
    }
    fill(level, x, z, moat + 1, s - 1, Blocks.f_49990_.m_49966_());
    BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    for (int y = s; y <= s + PIT_CLEAR; y++) {
      cursor.m_122178_(x, y, z);
      if (!level.m_8055_(cursor).m_60795_()) {
        level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 2);
      }
    }
  }

  /** Bridge railing with lanterns, plus the track along the east bridge's centre. */
  private void railing(
      WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v, int deck) {
    // The half-width matches each bridge: 3 for the east one, 2 for the west one.
    int half = u > 0 ? 3 : 2;
    int av = Math.abs(v);
    fill(level, x, z, deck + 1, deck + 3, Blocks.f_50016_.m_49966_());
    // Edge cells get the railing, with a lantern every 8 along u (floorMod keeps the spacing on
    // negative u too). The rail runs only on the east centre line and stops at u = RIM, where the
    // ramp begins.
    if (av == half) {
      set(level, x, deck + 1, z, Blocks.f_50609_.m_49966_());
      if (Math.floorMod(u, 8) == 0) {
        set(level, x, deck + 2, z, Blocks.f_50681_.m_49966_());
      }
    } else if (u > 0 && v == 0 && u <= RIM) {
      set(level, x, deck + 1, z, rail(plan, true));
    }
  }

  /** Bridge deck over the pit, on piers down to the floor with thickened spans between them. */
  private void bridgeOverPit(
      WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v, int deck) {
    int au = Math.abs(u);
    int floor = plan.sea - PIT_DEPTH;
    boolean pier = false;
    for (int p : TRAIN_PIERS) {
      // West piers sit 2 further out than the east ones.
      pier |= au == p + (u < 0 ? 2 : 0);
    }
    if (pier) {
      for (int y = floor - 3; y < deck; y++) {
        set(level, x, y, z, y < plan.sea - 20
            ? Blocks.f_152589_.m_49966_() : Blocks.f_50222_.m_49966_());
      }
    } else {
      // Spans are two deep in the middle and thicken towards their ends.
      int depth = 2;
      for (int[] span : TRAIN_SPANS) {
        int a = span[0] + (u < 0 ? 2 : 0);
        int b = span[1] + (u < 0 ? 2 : 0);
        if (au >= a && au <= b) {
          // Depth grows with the square of the distance from the span's centre. Example, span
          // 80–87: mid is 83.5 and half is 4. At 80, t = 0.875 and depth is 2 + round(2.30) = 4.
          // At 83, t = 0.125 and depth is 2.
          double mid = (a + b) / 2.0;
          double half = (b - a) / 2.0 + 0.5;
          double t = Math.abs(au - mid) / half;
          depth = 2 + (int) Math.round(3 * t * t);
        }
      }
      fill(level, x, z, deck - depth, deck - 1, Blocks.f_50222_.m_49966_());
    }
    boolean edge = Math.abs(v) == (u > 0 ? 3 : 2);
    set(level, x, deck, z, edge ? Blocks.f_50222_.m_49966_()
        : u > 0 && v == 0 ? Blocks.f_50470_.m_49966_() : Blocks.f_50387_.m_49966_());
    railing(level, plan, x, z, u, v, deck);
  }

  /** Bridge deck over the ring; beyond the rim the east bridge steps down to the dock. */
  private void bridgeOverRing(
      WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v, int top) {
    int s = plan.sea;
    int deck = top;
    boolean ramp = u > 0 && u > RIM;
    if (ramp) {
      // Past the rim the deck drops one block per step along u. u = 101 gives s + 6, the island
      // deck, and u = 105 gives s + 2, one above the dock pier at s + 1.
      deck = s + 1 + (106 - u);
    }
    boolean edge = Math.abs(v) == (u > 0 ? 3 : 2);
    // Supports stand only on the edge cells at |u| = 103 and rise from the moat bottom at s - 11.
    if (edge && Math.abs(u) == 103) {
      // Supports down into the moat.
      fill(level, x, z, s - MOAT_DEPTH + 1, deck - 1, Blocks.f_50222_.m_49966_());
    } else {
      set(level, x, deck - 1, z,
          Blocks.f_50411_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP));
    }
    // Centre cells of the ramp become stairs and return before the railing, so no rail is placed
    // on them. Edge cells of the ramp still get the railing at the lowered deck.
    if (ramp && !edge) {
      set(level, x, deck, z, stairs(Blocks.f_50194_, plan.dir(-1, 0)));
      fill(level, x, z, deck + 1, deck + 3, Blocks.f_50016_.m_49966_());
      return;
    }
    set(level, x, deck, z, edge ? Blocks.f_50222_.m_49966_() : Blocks.f_50387_.m_49966_());
    railing(level, plan, x, z, u, v, deck);
  }

  private static final Palette BARRACKS = new Palette(
      Blocks.f_50542_.m_49966_(), Blocks.f_50387_.m_49966_(), Blocks.f_50741_.m_49966_(),
      Blocks.f_50222_.m_49966_(), Blocks.f_50382_, Blocks.f_50379_.m_49966_(),
      Blocks.f_50290_.m_49966_(), Blocks.f_50484_, BuiltInLootTables.f_78743_,
      Blocks.f_50185_.m_49966_(), 0);

  @Override
  Palette palette(int style) {
    return BARRACKS; // one palette for every style
  }

  @Override
  void drawPiece(
      WorldGenLevel level, RandomSource random, StoryPlan plan, StoryPlan.Piece piece,
      int x, int z, int u, int v) {
    switch (piece.kind()) {
      case STATION -> station(level, plan, piece, x, z, u, v);
      case GATE -> gate(level, plan, piece, x, z, u, v);
      case COURT -> court(level, plan, piece, x, z, u, v);
      case TOWER -> tower(level, plan, piece, x, z, u, v);
      case FLAGPOLE -> flagpole(level, piece, x, z, u, v);
      default -> super.drawPiece(level, random, plan, piece, x, z, u, v);
    }
  }

  /** The train station: platforms either side of the track under a roof on posts. */
  private static void station(
      WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece, int x, int z, int u, int v) {
    int du = u - piece.u();
    int dv = v - piece.v();
    if (Math.abs(du) > piece.hu() || Math.abs(dv) > piece.hv()) {
      return;
    }
    int y = piece.y();
    int adv = Math.abs(dv);
    set(level, x, y, z, Blocks.f_50222_.m_49966_());
    fill(level, x, z, y + 1, y + 7, Blocks.f_50016_.m_49966_());
    // Platforms are raised one block at |dv| 2 to 5. The cells at |dv| = 1 stay at deck level
    // beside the track.
    if (adv >= 2 && adv <= 5) {
      set(level, x, y + 1, z, Blocks.f_50470_.m_49966_());
    } else if (dv == 0) {
      // The track, ending in a buffer block at the inner end.
      set(level, x, y + 1, z, du == -piece.hu() ? Blocks.f_50222_.m_49966_() : rail(plan, true));
    }
    // Posts stand on the outer rows every 4 along u and carry the roof at y + 8.
    if (adv == piece.hv() && Math.floorMod(du, 4) == 0) {
      fill(level, x, z, y + 1, y + 7, log(Blocks.f_50004_, Direction.Axis.Y));
    }
    set(level, x, y + 8, z,
        adv == piece.hv() ? Blocks.f_50379_.m_49966_() : Blocks.f_50403_.m_49966_());
    if (adv == 3 && Math.floorMod(du, 4) == 2) {
      set(level, x, y + 7, z, hangingLantern());
    }
    if (du == -piece.hu() + 1 && dv == 4) {
      standingSign(level, x, y + 2, z, plan.dir(1, 0),
          sign("enies_lobby_name"), sign("sea_train"));
    }
  }

  /** The main gate: a wall with a passage through it, flanked by towers. */
  private static void gate(
      WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece, int x, int z, int u, int v) {
    // Nothing is drawn from r = 68.5 outward, which keeps the gate inside the island core.
    if (r(u, v) >= CORE - 0.5) {
      return;
    }
    int du = u - piece.u();
    int av = Math.abs(v);
    int y = piece.y();
    int wallTop = y + piece.h();
    int towerTop = wallTop + 6;
    BlockState stone = Blocks.f_50222_.m_49966_();

    // Towers either side of the passage, with arrow slits.
    boolean tower = av >= 5 && av <= 11 && Math.abs(du) <= 3;
    if (tower) {
      boolean corner = (av == 5 || av == 11) && Math.abs(du) == 3;
      for (int yy = y + 1; yy <= towerTop; yy++) {
        // Slits appear only on the faces at |du| = 3, at |v| = 8, at heights 3, 9, 15 and so on
        // above the base.
        boolean slit =
            !corner && Math.abs(du) == 3 && av == 8 && (yy - y) % 6 == 3;
        set(level, x, yy, z, slit ? Blocks.f_50016_.m_49966_()
            : corner ? Blocks.f_152555_.m_49966_() : stone);
      }
      // & 1 also works on negative values, so the battlements alternate evenly on both sides.
      if (((av + du) & 1) == 0) {
        set(level, x, towerTop + 1, z, Blocks.f_50609_.m_49966_());
      }
      if (du == 3 && av == 8) {
        banner(level, x, y + 16, z, plan.dir(1, 0));
      }
      return;
    }
    if (Math.abs(du) <= 2) {
      // The passage, lower at its sides.
      if (av <= 4) {
        // The passage is 10 high in the middle five cells and 8 high at |v| 3 and 4.
        int open = y + 10 - (av >= 3 ? 2 : 0);
        fill(level, x, z, y + 1, open, Blocks.f_50016_.m_49966_());
        fill(level, x, z, open + 1, wallTop, stone);
        if (av == 0 && du == 2) {
          set(level, x, open + 1, z, Blocks.f_50225_.m_49966_());
        }
      } else {
        fill(level, x, z, y + 1, wallTop, stone);
        if (Math.abs(du) == 2 && wallTop - y > 6) {
          set(level, x, y + 1 + (av % 4 == 0 ? 5 : 0), z, stone);
        }
      }
      if ((v & 1) == 0) { // crenellations
        set(level, x, wallTop + 1, z, Blocks.f_50609_.m_49966_());
      }
      return;
    }
    // Banners hang on the outer face beyond the towers, at |v| 16, 26, 36 and so on.
    if (du == 3 && av > 11 && av % 10 == 6) {
      banner(level, x, y + 14, z, plan.dir(1, 0));
    }
    if (av == 4 && du <= -3 && du >= -8) {
      for (int yy = y + 1; yy <= y + 9; yy++) {
        boolean trim = yy == y + 1 || yy == y + 9 || du == -8 || (yy - y) % 4 == 0;
        set(level, x, yy, z, trim ? Blocks.f_50075_.m_49966_() : Blocks.f_50745_.m_49966_());
      }
    }
  }

  /** A wall banner facing the given way. */
  private static void banner(WorldGenLevel level, int x, int y, int z, Direction facing) {
    set(level, x, y, z,
        Blocks.f_50389_.m_49966_().m_61124_(WallBannerBlock.f_57916_, facing));
  }

  /** The court of justice: a portico, benches inside and "JUSTICE" over the entrance. */
  private static void court(
      WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece, int x, int z, int u, int v) {
    int du = u - piece.u();
    int dv = v - piece.v();
    int hu = piece.hu();
    int hv = piece.hv();
    int adu = Math.abs(du);
    int adv = Math.abs(dv);
    int y = piece.y();
    int h = piece.h();
    BlockState white = Blocks.f_50714_.m_49966_();

    // Three cells in front of the du = hu wall, two cells narrower than the hall on each side.
    if (du > hu && du <= hu + 3 && adv <= hv - 2) {
      // The portico in front of the entrance.
      set(level, x, y, z, Blocks.f_50470_.m_49966_());
      fill(level, x, z, y + 1, y + h - 2, Blocks.f_50016_.m_49966_());
      // Columns stand at |dv| 6, 10, 14 and so on, leaving the entrance clear.
      if (du == hu + 2 && adv % 4 == 2 && adv > 2) {
        fill(level, x, z, y + 1, y + h - 2, log(Blocks.f_50283_, Direction.Axis.Y));
      }
      set(level, x, y + h - 1, z, Blocks.f_50472_.m_49966_());
      if (du == hu + 3) {
        set(level, x, y + h, z,
            Blocks.f_50284_.m_49966_().m_61124_(StairBlock.f_56841_, plan.dir(-1, 0)));
      }
      return;
    }
    if (adu <= hu && adv <= hv) {
      fill(level, x, z, y - 4, y - 1, Blocks.f_50222_.m_49966_());
      boolean wallU = adu == hu;
      boolean wallV = adv == hv;
      boolean wall = wallU || wallV;
      set(level, x, y, z, wall ? Blocks.f_50387_.m_49966_() : Blocks.f_50281_.m_49966_());
      String word = "JUSTICE";
      int width = textWidth(word);
      // On walls, the entrance wins over the lettering, and the lettering wins over windows. On
      // the front wall, rows y + 8 and y + 9 therefore show text, not windows.
      for (int yy = y + 1; yy <= y + h; yy++) {
        BlockState state = Blocks.f_50016_.m_49966_();
        if (wall) {
          state = wallU && wallV ? log(Blocks.f_50283_, Direction.Axis.Y) : white;
          if (du == hu && adv <= 2 && yy <= y + 6) {
            state = Blocks.f_50016_.m_49966_(); // the entrance
          } else if (du == hu && yy >= y + 8 && yy <= y + 12) {
            // Text row 0 is at y + 12. Shifting the column by width / 2 centres the word on dv =
            // 0.
            boolean pixel = textPixel(word, -dv + width / 2, y + 12 - yy);
            state = pixel ? Blocks.f_50501_.m_49966_() : white;
          } else if ((!wallU || !wallV) && yy >= y + 4 && yy <= y + 9
              && (wallU ? adv : adu) % 4 == 2) {
            state = pane(plan, Blocks.f_50306_.m_49966_(), !wallU);
          }
        } else if (!wall && du == -(hu - 1) && adv <= 6) {
          // The bench along the back wall.
          if (yy == y + 1) {
            state = Blocks.f_50745_.m_49966_();
          } else if (yy == y + 2 && dv % 3 == 0 && adv <= 3) {
            // dv % 3 is also 0 for negative multiples, so the pattern repeats at dv -3, 0 and 3.
            state = stairs(Blocks.f_50373_, plan.dir(-1, 0));
          } else if (yy == y + 3 && dv % 3 == 0 && adv <= 3) {
            state = Blocks.f_50483_.m_49966_();
          }
        } else if (!wall && (du == -(hu - 2) || du == -(hu - 3)) && adv <= 6 && yy == y + 1) {
          state = Blocks.f_50745_.m_49966_();
        } else if (!wall && yy == y + h && Math.floorMod(du, 6) == 3 && Math.floorMod(dv, 6) == 3) {
          state = hangingLantern();
        }
        set(level, x, yy, z, state);
      }
      // This is set after the loop so the air written there does not remove it. It runs along |dv|
      // ≤ 1 and stops short of the bench rows.
      if (!wall && adv <= 1 && du > -(hu - 4)) {
        set(level, x, y + 1, z, Blocks.f_50350_.m_49966_());
      }
      set(level, x, y + h + 1, z, Blocks.f_50379_.m_49966_());
      if (wall && ((du + dv) & 1) == 0) {
        set(level, x, y + h + 2, z, Blocks.f_50413_.m_49966_());
      }
      if (du == -(hu - 1) && dv == 0) {
        banner(level, x, y + 7, z, plan.dir(1, 0));
      }
      return;
    }
  }

  /** The tower of justice: four storeys linked by stairs, a terrace and a flagpole on top. */
  private static void tower(
      WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece, int x, int z, int u, int v) {
    int du = u - piece.u();
    int dv = v - piece.v();
    int half = piece.hu();
    int base = piece.y();
    int terrace = base + FLOORS * FLOOR_H;
    int adu = Math.abs(du);
    int adv = Math.abs(dv);

    // The flag reaches dv = 9, past half = 8, so columns outside the footprint still draw it.
    if (adu > half || adv > half) {
      drawFlag(level, x, z, du, dv, terrace); // the flag reaches past the tower's edge
      return;
    }
    boolean wallU = adu == half;
    boolean wallV = adv == half;
    boolean wall = wallU || wallV;
    boolean corner = wallU && wallV;
    fill(level, x, z, base - 4, base - 1, Blocks.f_50222_.m_49966_());
    for (int i = 0; i < FLOORS; i++) {
      int fy = base + FLOOR_H * i;
      set(level, x, fy, z,
          wall ? Blocks.f_50379_.m_49966_()
              : adu <= 1 && adv <= 1 ? Blocks.f_50225_.m_49966_() : Blocks.f_50387_.m_49966_());
      for (int yy = fy + 1; yy < fy + FLOOR_H; yy++) {
        BlockState state = Blocks.f_50016_.m_49966_();
        if (wall) {
          state = corner ? Blocks.f_152555_.m_49966_() : Blocks.f_50222_.m_49966_();
          int along = wallU ? adv : adu;
          // Doors exist only on the ground floor, through both du = ±half walls.
          boolean door = i == 0 && wallU && adv <= 1 && yy <= fy + 3;
          if (door) {
            state = Blocks.f_50016_.m_49966_();
          } else if (!corner && yy >= fy + 3 && yy <= fy + 5 && along % 4 == 2) {
            state = pane(plan, Blocks.f_50185_.m_49966_(), !wallU);
          }
        } else if (yy == fy + FLOOR_H - 1 && adu == 4 && adv == 4) {
          state = hangingLantern();
        }
        set(level, x, yy, z, state);
      }
    }
    // The roof terrace with its parapet.
    set(level, x, terrace, z, wall ? Blocks.f_50379_.m_49966_() : Blocks.f_50222_.m_49966_());
    fill(level, x, z, terrace + 1, terrace + 16, Blocks.f_50016_.m_49966_());
    if (wall) {
      set(level, x, terrace + 1, z, Blocks.f_50222_.m_49966_());
      if (((adu + adv) & 1) == 0 || corner) {
        set(level, x, terrace + 2, z, Blocks.f_50609_.m_49966_());
      }
    }
    // Stairs up each storey, alternating sides and directions, with a hole cut in the floor above.
    for (int i = 0; i < 4; i++) {
      // These loops run after the floors and the terrace and cut through them. The top flight
      // leads onto the terrace at base + 40.
      boolean even = (i & 1) == 0;
      boolean strip = even ? dv == 5 || dv == 6 : dv == -5 || dv == -6;
      // Even storeys climb toward +u along dv 5 to 6 (k = 0 at du = -5, k = 9 at du = 4). Odd
      // storeys climb back toward -u along dv -5 to -6, starting at du = 4, where the flight below
      // ended.
      int k = even ? du + 5 : 4 - du;
      if (!strip || k < 0 || k > 9) {
        continue;
      }
      int fy = base + FLOOR_H * i;
      // Stone fills the space under each step. At k = 9 the stair sits at fy + 10, level with the
      // next floor.
      fill(level, x, z, fy + 1, fy + k, Blocks.f_50222_.m_49966_());
      set(level, x, fy + 1 + k, z,
          stairs(Blocks.f_50194_, plan.dir(even ? 1 : -1, 0)));
      // For headroom, the slab and two cells above it are cut over steps 4 to 8. Over the last
      // step the cut starts one higher, so the stair itself stays.
      if (k >= 4 && k <= 8) {
        set(level, x, fy + FLOOR_H, z, Blocks.f_50016_.m_49966_());
        set(level, x, fy + FLOOR_H + 1, z, Blocks.f_50016_.m_49966_());
        set(level, x, fy + FLOOR_H + 2, z, Blocks.f_50016_.m_49966_());
      }
      if (k == 9) {
        set(level, x, fy + FLOOR_H + 1, z, Blocks.f_50016_.m_49966_());
        set(level, x, fy + FLOOR_H + 2, z, Blocks.f_50016_.m_49966_());
        set(level, x, fy + FLOOR_H + 3, z, Blocks.f_50016_.m_49966_());
      }
    }
    if (du == 0 && dv == 0) {
      // The flagpole in the middle of the terrace.
      set(level, x, terrace + 1, z, Blocks.f_50735_.m_49966_());
      fill(level, x, z, terrace + 2, terrace + 15, Blocks.f_50711_.m_49966_());
      set(level, x, terrace + 16, z, Blocks.f_50074_.m_49966_());
    }
    // Drawn last, because the terrace clearing would otherwise erase it.
    drawFlag(level, x, z, du, dv, terrace);
  }

  /** The flag on the tower's pole. */
  private static void drawFlag(
      WorldGenLevel level, int x, int z, int du, int dv, int terrace) {
    // Only du = 0 and dv 1 to 9, at rows terrace + 8 to terrace + 14.
    if (du != 0 || dv < 1 || dv > 9) {
      return;
    }
    for (int yy = terrace + 8; yy <= terrace + 14; yy++) {
      set(level, x, yy, z, flagCloth(dv - 1, terrace + 14 - yy));
    }
  }

  /** One cell of the 9x7 flag cloth: a border and an emblem in the middle. */
  static BlockState flagCloth(int col, int row) {
    // Column 0 is next to the pole and has no border; column 8 is the free end.
    boolean border = row == 0 || row == 6 || col == 8;
    int cx = col - 4;
    // cx runs from -4 to 4 and cy from -3 to 3. The emblem is every cell within radius 2 except
    // the centre, plus (±3, 0). Diagonal emblem cells take the border block, and the rest take the
    // second block.
    int cy = row - 3;
    // A ring around the centre cell, with arms out to the sides.
    boolean emblem = cx * cx + cy * cy <= 4 && (cx != 0 || cy != 0)
        || Math.abs(cx) == 3 && cy == 0;
    if (border) {
      return Blocks.f_50105_.m_49966_();
    }
    if (emblem) {
      return cx != 0 && cy != 0 ? Blocks.f_50105_.m_49966_() : Blocks.f_50097_.m_49966_();
    }
    return Blocks.f_50041_.m_49966_();
  }

  /** A small flagpole with a 5x4 flag. */
  private static void flagpole(
      WorldGenLevel level, StoryPlan.Piece piece, int x, int z, int u, int v) {
    int du = u - piece.u();
    int dv = v - piece.v();
    int y = piece.y();
    int h = piece.h();
    if (du == 0 && dv == 0) {
      set(level, x, y + 1, z, Blocks.f_50735_.m_49966_());
      fill(level, x, z, y + 2, y + h, Blocks.f_50711_.m_49966_());
      set(level, x, y + h + 1, z, Blocks.f_50074_.m_49966_());
      return;
    }
    // Row 0 is the top at y + h. The blue cells are rows 0 and 3, the free end at dv = 5, and a
    // bar at dv = 3.
    if (du == 0 && dv >= 1 && dv <= 5) {
      for (int yy = y + h - 3; yy <= y + h; yy++) {
        int row = y + h - yy;
        boolean blue = row == 0 || row == 3 || dv == 5 || (dv == 3 && (row == 1 || row == 2));
        set(level, x, yy, z, (blue ? Blocks.f_50105_ : Blocks.f_50041_).m_49966_());
      }
    }
  }

  @Override
  void finish(
      WorldGenLevel level, RandomSource random, StoryPlan plan, int x, int z, int u, int v,
      int top) {
    int s = plan.sea;
    // The track below covers u 65 to 71 on v = 0, the stretch inside LINING.
    int deck = s + TOP_Y;

    // Track along the east bridge where it crosses the lining.
    if (v == 0 && u > 64 && r(u, v) < LINING) {
      set(level, x, deck + 1, z, rail(plan, true));
    }

    double r = r(u, v);

    // The platform west of the ring, on posts, with a railing along its outer edges.
    if (platform(u, v) && r >= RIM) {
      set(level, x, deck, z, Blocks.f_50387_.m_49966_());
      set(level, x, deck - 1, z, topSlab(Blocks.f_50411_));
      fill(level, x, z, deck + 1, deck + 3, Blocks.f_50016_.m_49966_());
      // The railing runs only along |v| = 6 and the far end at PLATFORM_U0. The end at -104 stays
      // open to the bridge.
      boolean edgeV = Math.abs(v) == 6;
      boolean edgeU = u == PLATFORM_U0;
      // Posts stand every 4 along those edges and start at deck - 2, under the slab layer.
      if ((edgeV || edgeU) && Math.floorMod(u + v, 4) == 0) {
        postDown(level, x, z, deck - 2, Blocks.f_50222_.m_49966_());
      }
      if (edgeV || edgeU) {
        set(level, x, deck + 1, z, Blocks.f_50609_.m_49966_());
        if (edgeU && v == 0) {
          set(level, x, deck + 2, z, Blocks.f_50681_.m_49966_());
        }
      }
      if (u == PLATFORM_U0 + 1 && v == 4) {
        standingSign(level, x, deck + 1, z, plan.dir(1, 0),
            sign("gates_of_justice"), sign("enies_lobby_name"));
      }
    }

    gatesOfJustice(level, plan, x, z, u, v, s);

    // Sign at the dock.
    if (u == DOCK_U - 1 && v == 3) {
      standingSign(level, x, s + 3, z, plan.dir(1, 0),
          sign("enies_lobby_name"), sign("world_government"));
    }
  }

  /** The Gates of Justice: two pillars, a lintel between them and two door leaves. */
  private void gatesOfJustice(
      WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v, int s) {
    int av = Math.abs(v);
    boolean line = u >= GATES_U - 1 && u <= GATES_U + 1;
    boolean pillar = line && av >= 10 && av <= 16;
    boolean lintel = line && av < 10;
    boolean leaf = (av == 8 || av == 9) && u >= GATES_U + 2 && u <= GATES_U + 9;
    if (!pillar && !lintel && !leaf) {
      return;
    }
    // The search starts at s - 1, so pillars and leaves rise from whatever floor lies below the
    // sea there.
    int floor = floorBelow(level, x, z, s - 1);
    if (pillar) {
      for (int y = floor + 1; y <= s + 44; y++) {
        // Trim runs on the two outer faces and in a band every 8 blocks counting from sea level.
        boolean trim = av == 10 || av == 16 || (y - s) % 8 == 0;
        set(level, x, y, z, trim ? Blocks.f_152555_.m_49966_() : Blocks.f_152559_.m_49966_());
      }
      set(level, x, s + 45, z,
          ((u + v) & 1) == 0 ? Blocks.f_152562_.m_49966_() : Blocks.f_50016_.m_49966_());
    } else if (lintel) {
      // Fills |v| < 10 between the pillars, at their top rows s + 40 to s + 44.
      fill(level, x, z, s + 40, s + 44, Blocks.f_152555_.m_49966_());
      if (u == GATES_U + 1 && v == 0) {
        set(level, x, s + 42, z, Blocks.f_50074_.m_49966_());
      }
    } else {
      // Door leaves, studded in bands and along their ends.
      for (int y = floor + 1; y <= s + 36; y++) {
        // Studs go in every 6 blocks from sea level and along both ends, u -111 and -104.
        boolean stud = (y - s) % 6 == 0 || u == GATES_U + 2 || u == GATES_U + 9;
        set(level, x, y, z, stud ? Blocks.f_50075_.m_49966_() : Blocks.f_50505_.m_49966_());
      }
    }
  }
}
