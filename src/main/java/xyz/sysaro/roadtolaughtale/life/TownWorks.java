/*
 * Pays players for two kinds of town work and lays town projects from ordered lists of placement
 * steps. When a player places a block, onPlayerPlaced matches it against the town's recorded
 * damage and counts it against a daily cap kept in the player's persistent data. The help command
 * turns matching inventory materials into placed project steps through TownBuilder, advancing
 * project.index along the list that steps returns. A player tick handler and the two commands
 * report a town's damage and project progress through describe. Per-player counters live in nested
 * tags under PlayerPersisted, and every write goes through record and then save.
 */
package xyz.sysaro.roadtolaughtale.life;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;

/**
 * Town works: players are paid for mending damaged town blocks and for giving building materials
 * to the town's active project, which is laid step by step through {@link TownBuilder}.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class TownWorks {

  /**
   * Project kinds, stored in project.kind. Kinds other than HOUSE pick their layout in steps, and
   * the string is also the suffix of the kind's translation key in describe.
   */
  public static final String HOUSE = "house", WELL = "well", TOWER = "tower", WORKSHOP = "workshop", TAVERN = "tavern";
  /**
   * Key of the tag under PlayerPersisted that holds one record per town id, with the counters Day,
   * Today, Repaired and Given.
   */
  private static final String TAG = "RoadToLaughTaleTownWorks";
  /** berries paid per mended block and per gifted block */
  private static final long REPAIR_PAY = 120, GIFT_PAY = 60;
  /**
   * REPAIRS_PER_DAY caps paid repairs per player, town and day. The two goals are the totals at
   * which the one-time bonuses fire. GIFT_MAX caps the blocks laid by a single help call.
   */
  private static final int REPAIRS_PER_DAY = 24, REPAIR_GOAL = 10, GIFT_GOAL = 16, GIFT_MAX = 16;
  /** kind and origin in, steps out */
  private static final Map<String, List<HouseTemplates.Step>> CACHE = new ConcurrentHashMap<>();
  /** which town each player was last told about, and when */
  private static final Map<UUID, String> TOLD = new ConcurrentHashMap<>();
  /**
   * Read together with TOLD in onPlayerTick: a report is skipped only when both the town id and a
   * recent tick time match.
   */
  private static final Map<UUID, Long> TOLD_AT = new ConcurrentHashMap<>();

  private TownWorks() {
  }

  /** the order of things the town needs, wrapped round — five needs and then it begins again */
  static String nextKind(TownLedger.Town town) {
    return switch (town.projects.size() % 5) {
      case 1 -> WELL;
      case 2 -> TOWER;
      case 3 -> WORKSHOP;
      case 4 -> TAVERN;
      default -> HOUSE;
    };
  }

  /**
   * Houses come straight from HouseTemplates with culture and rotation each call. Other kinds
   * ignore culture and rotation and are cached by kind plus packed origin, so later calls reuse
   * the same list that project.index walks.
   */
  static List<HouseTemplates.Step> steps(TownLedger.Project project, Culture culture) {
    if (HOUSE.equals(project.kind)) {
      return HouseTemplates.steps(culture, project.origin, project.rotation);
    }
    return CACHE.computeIfAbsent(project.kind + "@" + project.origin.m_121878_(), key -> {
      if (WELL.equals(project.kind)) {
        return well(project.origin);
      }
      if (TOWER.equals(project.kind)) {
        return tower(project.origin);
      }
      if (WORKSHOP.equals(project.kind)) {
        return workshop(project.origin);
      }
      // Any kind not matched above, tavern included, falls through to the tavern layout.
      return tavern(project.origin);
    });
  }

  private static HouseTemplates.Step step(BlockPos origin, int dx, int dy, int dz, BlockState state) {
    // Every generated step is a plain placement at an offset from origin, with the remaining Step
    // fields set to false and null.
    return new HouseTemplates.Step(origin.m_7918_(dx, dy, dz), state, false, null, null);
  }

  /** a ring with water at its heart, posts, a roof and a lantern */
  private static List<HouseTemplates.Step> well(BlockPos origin) {
    List<HouseTemplates.Step> steps = new ArrayList<>();
    BlockState brick = Blocks.f_50222_.m_49966_();
    for (int dx = -2; dx <= 2; dx++) {
      for (int dz = -2; dz <= 2; dz++) {
        // Chebyshev distance 2 marks the outer border of the 5×5 base: 16 cells. The centre cell
        // gets its own state and the other 8 inner cells get brick.
        boolean ring = Math.max(Math.abs(dx), Math.abs(dz)) == 2;
        steps.add(step(origin, dx, 0, dz, ring ? Blocks.f_50652_.m_49966_() : (dx == 0 && dz == 0 ? Blocks.f_49990_.m_49966_() : brick)));
      }
    }
    // Layer 1 is the 8 cells around the centre. With 4 corner posts on each of layers 2 and 3 and
    // a 9-block cap, the list totals 25 + 8 + 8 + 9 + 1 = 51 steps.
    for (int dx = -1; dx <= 1; dx++) {
      for (int dz = -1; dz <= 1; dz++) {
        if (dx != 0 || dz != 0) {
          steps.add(step(origin, dx, 1, dz, Blocks.f_50609_.m_49966_()));
        }
      }
    }
    for (int dy = 2; dy <= 3; dy++) {
      for (int dx = -1; dx <= 1; dx += 2) {
        for (int dz = -1; dz <= 1; dz += 2) {
          steps.add(step(origin, dx, dy, dz, Blocks.f_50132_.m_49966_()));
        }
      }
    }
    for (int dx = -1; dx <= 1; dx++) {
      for (int dz = -1; dz <= 1; dz++) {
        steps.add(step(origin, dx, 4, dz, Blocks.f_50399_.m_49966_()));
      }
    }
    // The lantern comes last, so it is laid after the cap at y 4 above it.
    steps.add(step(origin, 0, 3, 0, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true)));
    return steps;
  }

  /** a look-out with a ladder up to a railed platform */
  private static List<HouseTemplates.Step> tower(BlockPos origin) {
    List<HouseTemplates.Step> steps = new ArrayList<>();
    BlockState log = Blocks.f_50000_.m_49966_();
    for (int dx = -2; dx <= 2; dx++) {
      for (int dz = -2; dz <= 2; dz++) {
        steps.add(step(origin, dx, 0, dz, Blocks.f_50652_.m_49966_()));
      }
    }
    // Each of layers 1 to 7 gets the centre column, a ladder on its north side at dz -1, and the 4
    // corner posts (dx and dz step by 4 from -2 to 2): 6 steps a layer, 42 in all.
    for (int dy = 1; dy <= 7; dy++) {
      steps.add(step(origin, 0, dy, 0, log));
      steps.add(step(origin, 0, dy, -1, Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, net.minecraft.core.Direction.NORTH)));
      for (int dx = -2; dx <= 2; dx += 4) {
        for (int dz = -2; dz <= 2; dz += 4) {
          steps.add(step(origin, dx, dy, dz, log));
        }
      }
    }
    for (int dx = -2; dx <= 2; dx++) {
      for (int dz = -2; dz <= 2; dz++) {
        // The ladder continues through the platform at y 8, so the shaft stays open for climbing
        // onto it.
        if (dx == 0 && dz == -1) {
          steps.add(step(origin, dx, 8, dz, Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, net.minecraft.core.Direction.NORTH)));
        } else {
          steps.add(step(origin, dx, 8, dz, Blocks.f_50741_.m_49966_()));
        }
      }
    }
    for (int dx = -2; dx <= 2; dx++) {
      for (int dz = -2; dz <= 2; dz++) {
        // The railing at y 9 covers the 16 border cells, and the 4 corners rise one more block at
        // y 10. The whole tower is 25 + 42 + 25 + 20 + 25 + 1 = 138 steps.
        boolean edge = Math.max(Math.abs(dx), Math.abs(dz)) == 2;
        boolean corner = Math.abs(dx) == 2 && Math.abs(dz) == 2;
        if (edge) {
          steps.add(step(origin, dx, 9, dz, Blocks.f_50479_.m_49966_()));
        }
        if (corner) {
          steps.add(step(origin, dx, 10, dz, Blocks.f_50479_.m_49966_()));
        }
      }
    }
    for (int dx = -2; dx <= 2; dx++) {
      for (int dz = -2; dz <= 2; dz++) {
        steps.add(step(origin, dx, 11, dz, Blocks.f_50399_.m_49966_()));
      }
    }
    // The last step sits at the platform centre at y 9, beneath the roof at y 11.
    steps.add(step(origin, 0, 9, 0, Blocks.f_50681_.m_49966_()));
    return steps;
  }

  /** a workshop with work stations under a roof */
  private static List<HouseTemplates.Step> workshop(BlockPos origin) {
    List<HouseTemplates.Step> steps = new ArrayList<>();
    BlockState brick = Blocks.f_50222_.m_49966_();
    BlockState cobble = Blocks.f_50652_.m_49966_();
    for (int dx = -2; dx <= 2; dx++) {
      for (int dz = -2; dz <= 2; dz++) {
        boolean edge = Math.max(Math.abs(dx), Math.abs(dz)) == 2;
        steps.add(step(origin, dx, 0, dz, edge ? cobble : brick));
      }
    }
    // Each of the 4 corners gets a base block at y 1 and two post blocks at y 2 and 3, which hold
    // up the roof at y 4.
    for (int dx = -2; dx <= 2; dx += 4) {
      for (int dz = -2; dz <= 2; dz += 4) {
        steps.add(step(origin, dx, 1, dz, Blocks.f_50274_.m_49966_()));
        steps.add(step(origin, dx, 2, dz, Blocks.f_50479_.m_49966_()));
        steps.add(step(origin, dx, 3, dz, Blocks.f_50479_.m_49966_()));
      }
    }
    // Five single stations: three along the north row dz -1 and two on the south row dz 1. The
    // list totals 25 + 12 + 5 + 25 + 1 = 68 steps.
    steps.add(step(origin, -1, 1, -1, Blocks.f_50322_.m_49966_()));
    steps.add(step(origin, 0, 1, -1, Blocks.f_50091_.m_49966_()));
    steps.add(step(origin, 1, 1, -1, Blocks.f_50620_.m_49966_()));
    steps.add(step(origin, -1, 1, 1, Blocks.f_50623_.m_49966_()));
    steps.add(step(origin, 1, 1, 1, Blocks.f_50618_.m_49966_()));
    for (int dx = -2; dx <= 2; dx++) {
      for (int dz = -2; dz <= 2; dz++) {
        steps.add(step(origin, dx, 4, dz, Blocks.f_50399_.m_49966_()));
      }
    }
    steps.add(step(origin, 0, 3, 0, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true)));
    return steps;
  }

  /** a tavern hall under a roof */
  private static List<HouseTemplates.Step> tavern(BlockPos origin) {
    List<HouseTemplates.Step> steps = new ArrayList<>();
    BlockState planks = Blocks.f_50741_.m_49966_();
    for (int dx = -2; dx <= 2; dx++) {
      for (int dz = -2; dz <= 2; dz++) {
        steps.add(step(origin, dx, 0, dz, planks));
      }
    }
    // Corner posts three blocks high, like the workshop but all of one state.
    for (int dx = -2; dx <= 2; dx += 4) {
      for (int dz = -2; dz <= 2; dz += 4) {
        steps.add(step(origin, dx, 1, dz, Blocks.f_50132_.m_49966_()));
        steps.add(step(origin, dx, 2, dz, Blocks.f_50132_.m_49966_()));
        steps.add(step(origin, dx, 3, dz, Blocks.f_50132_.m_49966_()));
      }
    }
    // A row of three along dz 1, and on the north side two stacked pairs at dx -1 and 1. The list
    // totals 25 + 12 + 7 + 25 + 1 = 70 steps.
    steps.add(step(origin, -1, 1, 1, Blocks.f_50618_.m_49966_()));
    steps.add(step(origin, 0, 1, 1, Blocks.f_50618_.m_49966_()));
    steps.add(step(origin, 1, 1, 1, Blocks.f_50618_.m_49966_()));
    steps.add(step(origin, -1, 1, -1, Blocks.f_50132_.m_49966_()));
    steps.add(step(origin, -1, 2, -1, Blocks.f_50167_.m_49966_()));
    steps.add(step(origin, 1, 1, -1, Blocks.f_50132_.m_49966_()));
    steps.add(step(origin, 1, 2, -1, Blocks.f_50167_.m_49966_()));
    for (int dx = -2; dx <= 2; dx++) {
      for (int dz = -2; dz <= 2; dz++) {
        steps.add(step(origin, dx, 4, dz, Blocks.f_50398_.m_49966_()));
      }
    }
    steps.add(step(origin, 0, 3, 0, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true)));
    return steps;
  }

  /**
   * Builds a town project of the given kind at once below the player's position, for testing. A
   * ghost project is created for the site the player stands in and every one of its steps is applied.
   *
   * @param player the player initiating the project debug build.
   * @param kind   the type of project to build, such as HOUSE, WELL, TOWER, WORKSHOP, or TAVERN.
   * @return the number of project steps placed in the world. Returns -1 if the player is not in a site.
   */
  public static int debugBuild(ServerPlayer player, String kind) {
    // The site is looked up at the player's own position, while the ghost's origin is one block
    // lower, with rotation 0.
    ServerLevel level = player.m_284548_();
    Site site = Sites.at(level, player.m_20183_());
    if (site == null) {
      return -1;
    }

    TownLedger ledger = TownLedger.get(level);
    TownLedger.Project ghost = new TownLedger.Project(
        site.culture.getId(),
        player.m_20183_().m_7495_(), 0);

    // The kind is set after construction. An unknown string builds the tavern layout, because
    // steps falls through to it.
    ghost.kind = kind;

    int total = 0;

    // Every step is tried in list order, and only those for which TownBuilder.apply reports true
    // are counted.
    for (HouseTemplates.Step step : steps(ghost, site.culture)) {
      total += TownBuilder.apply(level, site.id, step, ghost, ledger) ? 1 : 0;
    }

    return total;
  }

  private static CompoundTag record(ServerPlayer player, String town) {
    // Reads PlayerPersisted, then TAG, then the town id. The caller edits this tag and must pass
    // it to save for the change to be kept.
    return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(TAG).m_128469_(town);
  }

  private static void save(ServerPlayer player, String town, CompoundTag record) {
    // Puts the record back at each nesting level, from the innermost up to the player's persistent
    // data, so the edit is stored whatever the reads returned.
    CompoundTag data = player.getPersistentData();
    CompoundTag kept = data.m_128469_("PlayerPersisted");
    CompoundTag all = kept.m_128469_(TAG);
    all.m_128365_(town, record);
    kept.m_128365_(TAG, all);
    data.m_128365_("PlayerPersisted", kept);
  }

  private static Component name(Site site) {
    // A non-empty custom place name wins. Otherwise the name is a translation key built from
    // site.place.
    return site.placeName != null && !site.placeName.getString().isEmpty()
        ? site.placeName : Component.m_237115_("roadtolaughtale.place." + site.place);
  }

  /**
   * Pays a player who places a block that mends recorded town damage, up to a daily limit,
   * unless the player broke that block themselves.
   */
  static void onPlayerPlaced(ServerPlayer player, Site site, TownLedger ledger, BlockPos pos, BlockState placed) {
    // Damage is looked up by the packed block position. The method returns early when the town has
    // no record, the spot is undamaged, or the placed block does not mend it.
    TownLedger.Town town = ledger.existing(site.id);
    var damage = town == null ? null : town.damage.get(pos.m_121878_());
    if (damage == null || !mends(damage.state(), placed)) {
      return;
    }
    // Only when the removal actually found the position does this branch return before any
    // counting, so re-placing a self-broken block costs none of the daily allowance.
    if (town.playerBroken.remove(pos.m_121878_())) {
      // their own breaking put back — no coin, no scene
      ledger.m_77762_();
      return;
    }

    CompoundTag record = record(player, site.id);

    // the thanks pay out only so many times a day
    long day = player.m_9236_().m_46468_() / 24000L;
    int today = record.m_128454_("Day") == day ? record.m_128451_("Today") : 0;
    // At 24 paid repairs the player only gets a notice, and nothing is written.
    if (today >= REPAIRS_PER_DAY) {
      player.m_5661_(Component.m_237110_("roadtolaughtale.works.repaired.enough", name(site))
          .m_130940_(ChatFormatting.GRAY), true);
      return;
    }

    record.m_128356_("Day", day);
    record.m_128405_("Today", today + 1);
    int repaired = record.m_128451_("Repaired") + 1;
    record.m_128405_("Repaired", repaired);
    save(player, site.id, record);
    Berries.give(player, REPAIR_PAY);
    player.m_5661_(Component.m_237110_("roadtolaughtale.works.repaired", name(site), repaired, REPAIR_PAY)
        .m_130940_(ChatFormatting.GREEN), true);

    // Exact equality means the 20,000 berry bonus and advancement fire once, on the tenth paid
    // repair, since Repaired only ever grows.
    if (repaired == REPAIR_GOAL) {
      player.m_213846_(Component.m_237110_("roadtolaughtale.works.builder", name(site))
          .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
      ScreenFx.card(player, Component.m_237115_("roadtolaughtale.works.builder.title"),
          name(site), 0x6cc96c, 120);
      Berries.give(player, 20_000L);
      xyz.sysaro.roadtolaughtale.init.RTLAdvancements.grant(player, "story/town_builder", "built");
    }
  }

  private static boolean mends(net.minecraft.world.level.block.state.BlockState missing,
                               net.minecraft.world.level.block.state.BlockState placed) {
    // Placing the same block as the missing one always mends, whatever its other block-state
    // properties.
    if (missing.m_60734_() == placed.m_60734_()) {
      return true;
    }
    // missing ground may be mended with any block of the ground tag
    boolean earth = missing.m_204336_(net.minecraft.tags.BlockTags.f_144274_)
        || missing.m_60713_(net.minecraft.world.level.block.Blocks.f_152481_)
        || missing.m_60713_(net.minecraft.world.level.block.Blocks.f_50093_);
    // A missing block that is in the tag or is one of two listed blocks counts as ground. Any
    // block of that tag then mends it.
    return earth && placed.m_204336_(net.minecraft.tags.BlockTags.f_144274_);
  }

  private static boolean material(ItemStack stack) {
    // A stack counts as building material if it matches any of four item tags or one of three
    // items. help uses the same test both to count and to take materials.
    return stack.m_204117_(ItemTags.f_13168_) || stack.m_204117_(ItemTags.f_13182_)
        || stack.m_204117_(ItemTags.f_13166_) || stack.m_204117_(ItemTags.f_13169_)
        || stack.m_150930_(Items.f_41905_) || stack.m_150930_(Items.f_41995_)
        || stack.m_150930_(Items.f_41856_);
  }

  /**
   * Returns 1 when anything was laid and 0 otherwise, which becomes the command's result.
   */
  private static int help(ServerPlayer player) {
    ServerLevel level = player.m_284548_();
    Site site = Sites.at(level, player.m_20183_());
    if (site == null) {
      player.m_213846_(Component.m_237115_("roadtolaughtale.works.nowhere").m_130940_(ChatFormatting.GRAY));
      return 0;
    }
    TownLedger ledger = TownLedger.get(level);
    // ledger.town is used here, while describe uses existing. A project whose culture id is no
    // longer known is treated like having none.
    TownLedger.Project project = ledger.town(site.id).active();
    Culture culture = project == null ? null : Culture.byId(project.culture);
    if (project == null || culture == null) {
      player.m_213846_(Component.m_237110_("roadtolaughtale.works.no_project", name(site))
          .m_130940_(ChatFormatting.GRAY));
      return 0;
    }

    List<HouseTemplates.Step> steps = steps(project, culture);
    // gifts never lay the project's last step
    int room = Math.max(0, steps.size() - 1 - project.index);
    int have = 0;
    for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
      var stack = player.m_150109_().m_8020_(i);
      have += material(stack) ? stack.m_41613_() : 0;
    }
    have = Math.min(have, Math.min(GIFT_MAX, room));
    if (have == 0) {
      player.m_213846_(Component.m_237115_(room == 0
          ? "roadtolaughtale.works.almost_done" : "roadtolaughtale.works.no_material").m_130940_(ChatFormatting.GRAY));
      return 0;
    }

    // materials are only taken for blocks that actually landed
    int given = 0;
    // project.index advances even when apply places nothing, so such steps are passed over without
    // costing material. The loop stops at the last step, after 400 scans, or at the first step
    // whose column is not loaded.
    for (int scan = 0; scan < 400 && given < have && project.index < steps.size() - 1; scan++) {
      HouseTemplates.Step step = steps.get(project.index);
      if (!Spots.loaded(level, step.pos().m_123341_(), step.pos().m_123343_())) {
        break;
      }
      if (TownBuilder.apply(level, site.id, step, project, ledger)) {
        given++;
      }
      project.index++;
    }
    // Runs even when given is 0, because index may have moved past steps that placed nothing.
    ledger.m_77762_();
    if (given == 0) {
      player.m_213846_(Component.m_237115_("roadtolaughtale.works.too_far").m_130940_(ChatFormatting.GRAY));
      return 0;
    }
    int used = given;
    // Removes exactly the number of blocks placed, from the first matching slots in inventory
    // order. Surplus material found during counting stays untouched.
    for (int i = 0; i < player.m_150109_().m_6643_() && used > 0; i++) {
      var stack = player.m_150109_().m_8020_(i);
      if (material(stack)) {
        int take = Math.min(stack.m_41613_(), used);
        stack.m_41774_(take);
        used -= take;
      }
    }

    CompoundTag record = record(player, site.id);
    int before = record.m_128451_("Given");
    record.m_128405_("Given", before + given);
    save(player, site.id, record);
    Berries.give(player, GIFT_PAY * given);
    player.m_213846_(Component.m_237110_("roadtolaughtale.works.given", given, name(site),
        GIFT_PAY * given, project.index * 100 / Math.max(1, steps.size())).m_130940_(ChatFormatting.GREEN));
    // The patron bonus fires only when this gift crosses the goal. With before 10 and given 7, 10
    // < 16 and 17 ≥ 16, so it fires once, and never again for this town.
    if (before < GIFT_GOAL && before + given >= GIFT_GOAL) {
      player.m_213846_(Component.m_237110_("roadtolaughtale.works.patron", name(site))
          .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
      ScreenFx.card(player, Component.m_237115_("roadtolaughtale.works.patron.title"),
          name(site), 0xf2c14e, 120);
      Berries.give(player, 30_000L);
      xyz.sysaro.roadtolaughtale.init.RTLAdvancements.grant(player, "story/town_patron", "gave");
    }
    return 1;
  }

  private static void describe(ServerPlayer player, Site site, boolean always) {
    TownLedger.Town town = TownLedger.get(player.m_284548_()).existing(site.id);
    int broken = town == null ? 0 : town.damage.size();
    TownLedger.Project project = town == null ? null : town.active();
    Culture culture = project == null ? null : Culture.byId(project.culture);
    // With always false (the tick path), a town is reported only when it has at least 5 damaged
    // blocks or an active project.
    if (!always && broken < 5 && project == null) {
      return; // nothing worth reporting
    }
    player.m_213846_(Component.m_237110_("roadtolaughtale.works.header", name(site))
        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
    CompoundTag record = record(player, site.id);
    // Both counters are capped at their goals for display, for example 14 repairs shows as 10 of
    // 10.
    player.m_213846_(Component.m_237110_(broken > 0 ? "roadtolaughtale.works.damage"
        : "roadtolaughtale.works.damage.none", broken, REPAIR_PAY,
        Math.min(REPAIR_GOAL, record.m_128451_("Repaired")), REPAIR_GOAL).m_130940_(ChatFormatting.WHITE));
    if (project != null && culture != null) {
      // Progress uses the same index-over-size percentage as help, with the size floored at 1 so
      // an empty list cannot divide by zero.
      int total = Math.max(1, steps(project, culture).size());
      player.m_213846_(Component.m_237110_("roadtolaughtale.works.project",
          Component.m_237115_("roadtolaughtale.works.kind." + project.kind),
          project.index * 100 / total, Math.min(GIFT_GOAL, record.m_128451_("Given")), GIFT_GOAL)
          .m_130940_(ChatFormatting.WHITE));
    } else {
      player.m_213846_(Component.m_237110_("roadtolaughtale.works.project.none",
          town == null ? 0 : town.built()).m_130940_(ChatFormatting.GRAY));
    }
  }

  @SubscribeEvent
  public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
    // Only the server side at the end phase, and for each player only on ticks where the tick
    // counter is 17 modulo 40, so the site lookup runs once every 40 ticks.
    if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.SERVER
        || !(event.player instanceof ServerPlayer player)
        || player.f_19797_ % 40 != 17 || player.m_5833_()) {
      return;
    }
    Site site = Sites.at(player.m_284548_(), player.m_20183_());
    if (site == null) {
      return;
    }
    // the same town is described at most once every 12000 ticks
    long now = player.m_9236_().m_46467_();
    Long last = TOLD_AT.get(player.m_20148_());
    // A town is re-described only when the player has moved to a different town id, or 12,000
    // ticks have passed since the last report.
    if (site.id.equals(TOLD.get(player.m_20148_())) && last != null && now - last < 12_000) {
      return;
    }
    // The time is recorded before describe, even when describe then finds nothing worth reporting.
    TOLD.put(player.m_20148_(), site.id);
    TOLD_AT.put(player.m_20148_(), now);
    describe(player, site, false);
  }

  @SubscribeEvent
  public static void onRegisterCommands(net.minecraftforge.event.RegisterCommandsEvent event) {
    // Both literals get the same tree: alone they describe the current town, and the subcommand
    // (aider or help) runs help.
    for (String name : new String[]{"chantier", "works"}) {
      event.getDispatcher().register(Commands.m_82127_(name)
          .executes(ctx -> {
            ServerPlayer player = ctx.getSource().m_81375_();
            Site site = Sites.at(player.m_284548_(), player.m_20183_());
            if (site == null) {
              player.m_213846_(Component.m_237115_("roadtolaughtale.works.nowhere").m_130940_(ChatFormatting.GRAY));
              return 0;
            }
            // Commands pass always as true, so a town is described even with no damage and no
            // project.
            describe(player, site, true);
            return 1;
          })
          .then(Commands.m_82127_(name.equals("chantier") ? "aider" : "help").executes(ctx -> help(ctx.getSource().m_81375_()))));
    }
  }
}
