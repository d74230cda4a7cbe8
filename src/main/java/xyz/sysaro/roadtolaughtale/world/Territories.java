/*
 * Tracks which holder owns each island spot, and runs the whole contest for those spots. One
 * persisted Holding record per spot sits on top of the fixed ORIGIN defaults, and holder() reads
 * both. Player ticks raise or repaint flags and react to arrivals. A right click on a flag starts
 * a two-click claim that ends in take(), which may schedule a reprisal raid. The server tick lands
 * that raid with invade(), checks it with fight() and settles it with lose(); it also sends away
 * expired soldiers and pays the daily tribute. The last-seen spots, pending claims and grants live
 * only in memory and are dropped on logout or server stop.
 */
package xyz.sysaro.roadtolaughtale.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.blocks.CrewFlagBlock;
import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.compat.BaseModFactions;
import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.entities.CaptainEntity;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.life.Berries;
import xyz.sysaro.roadtolaughtale.life.Site;
import xyz.sysaro.roadtolaughtale.life.Sites;
import xyz.sysaro.roadtolaughtale.news.NewsEvent;
import xyz.sysaro.roadtolaughtale.news.Rivals;
import xyz.sysaro.roadtolaughtale.news.WorldEventLog;
import xyz.sysaro.roadtolaughtale.ship.NpcShips;

/**
 * Island ports held by crews, bosses, rivals or players: flags, claims, raids and the daily tribute.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class Territories {

    /** Persistent-data tags put on spawned soldiers and expedition mobs. */
    public static final String TAG_FLAG = "RoadToLaughTaleFlag";
    /**
     * The value is the spot id of the raid, or "hunt" for hunters. fight() counts living mobs
     * carrying a given spot here, and lose() uses it to send them away, so the tag is how a raid's
     * attackers are found again.
     */
    public static final String TAG_RAID = "RoadToLaughTaleExpedition";
    /**
     * Game time after which the server tick removes the mob once it has no target. It is set by
     * squad() and hunter(), and lose() resets it to 600 ticks ahead.
     */
    private static final String TAG_UNTIL = "RoadToLaughTaleFlagUntil";

    /** Berries paid each day per held port. */
    public static final long TRIBUTE = 40_000L;

    /** ~10 min between two warnings for the same crew territory. */
    private static final long WARN_EVERY = 12_000L;

    /** Default holder of each known spot. */
    private static final Map<String, String> ORIGIN = new LinkedHashMap<>();

    /** The home port of each crew. */
    private static final Map<String, String> CAPITAL = new LinkedHashMap<>();

    static {
        // A capital makes its crew's captain the master of the spot: flagClicked() asks for that
        // captain to be beaten first, and onBossDefeated() hands over the port only when the
        // captain falls there.
        CAPITAL.put("straw_hats", "isle:starter_east_blue");
        CAPITAL.put("red_hair", "road:elbaph");
        CAPITAL.put("blackbeard", "isle:hachinosu");
        CAPITAL.put("big_mom", "road:whole_cake");
        CAPITAL.put("beasts", "road:wano");
        CAPITAL.put("cross_guild", "isle:kuraigana");
        // Copies each capital into ORIGIN as "crew:<id>", so every crew holds its own home port by
        // default. None of the later puts reuse a capital key, so these entries stay.
        for (Map.Entry<String, String> capital : CAPITAL.entrySet()) ORIGIN.put(capital.getValue(), "crew:" + capital.getKey());
        // These extra crew spots are not capitals, so claiming them needs no captain to be beaten,
        // and take() schedules a reprisal for them.
        ORIGIN.put("isle:punk_hazard", "crew:beasts");
        ORIGIN.put("road:zou", "crew:beasts");
        ORIGIN.put("isle:sphinx", "crew:red_hair");
        ORIGIN.put("isle:raijin", "crew:big_mom");
        ORIGIN.put("isle:tortuga_haven", "crew:blackbeard");
        // "mary_geoise" has no prefix. localBoss() therefore never finds a boss for it, and
        // spotName() gives it its own translation key.
        for (String marine : new String[]{"isle:shells_town", "isle:fort_east", "isle:g8_navarone", "isle:g5_base",
                "isle:marineford", "isle:nether_gateway", "isle:polestar_islands", "isle:egghead", "mary_geoise"}) {
            ORIGIN.put(marine, "marine");
        }
    }

    /** Last spot where each player has been seen. Memory only. */
    private static final Map<UUID, String> LAST = new HashMap<>();

    /** Pending claim per player (spot hash, game time), confirmed by a second click. */
    private static final Map<UUID, long[]> CLAIMS = new HashMap<>();

    /**
     * Spots a player may claim without beating their master, until a given game time.
     */
    private static final Map<UUID, Map<String, Long>> GRANTS = new HashMap<>();

    /**
     * Only static members, so no instance is ever made.
     */
    private Territories() {
    }

    /** Off when the OMP world compat is present or the game rule is off. */
    private static boolean enabled(ServerLevel level) {
        // The player tick, the flag click, boss defeats, raids and tribute all return early when
        // this is false. The flag break protection and the death check do not consult it.
        return !OmpWorldCompat.isAvailable() && RTLGameRules.bool(level, RTLGameRules.TERRITORIES, true);
    }

    /**
     * The strongest pirate mini boss placed on that island, if any.
     */
    @Nullable
    private static MiniBosses.Def localBoss(String spot) {
        // Only "isle:" and "story:" spots map to a place key; "road:" and bare spots get null and
        // so never have a local boss. Example: "isle:raijin" becomes
        // "roadtolaughtale.place.raijin".
        String key = spot.startsWith("isle:") ? "roadtolaughtale.place." + spot.substring(5)
                : spot.startsWith("story:") ? "roadtolaughtale.story_island." + spot.substring(6) : null;
        if (key == null) return null;
        MiniBosses.Def best = null;
        for (MiniBosses.Def def : MiniBosses.all()) {
            // Keeps only defs whose entity id contains "pirate". Because the comparison is
            // strictly greater, the first of two equally healthy bosses wins.
            if (!def.place().equals(key) || !def.entity().contains("pirate")) continue;
            if (best == null || def.health() > best.health()) best = def;
        }
        return best;
    }

    /**
     * Who holds the spot ("player:uuid", "crew:id", "boss:id", "rival:id", "marine", "" for nobody).
     * The stored holding comes first, then the default holder.
     */
    public static String holder(MinecraftServer server, String spot) {
        // A record whose holder is empty, as debugRelease() leaves it, falls through to the
        // default. Clearing a default-held spot therefore hands it back to its default holder
        // rather than to nobody.
        Holding holding = Data.get(server).holdings.get(spot);
        if (holding != null && !holding.holder.isEmpty()) return holding.holder;
        return origin(spot);
    }

    /** Who reigns there by default. */
    private static String origin(String spot) {
        // ORIGIN comes first. Otherwise the strongest pirate boss on that island holds it as
        // "boss:<id>". A spot with neither gives "", meaning nobody.
        String origin = ORIGIN.get(spot);
        if (origin != null) return origin;
        MiniBosses.Def boss = localBoss(spot);
        return boss == null ? "" : "boss:" + boss.id();
    }

    /**
     * The crew behind a holder, if any.
     */
    @Nullable
    public static Legends.Crew crew(String holder) {
        // "crew:" is looked up directly and "boss:" through the boss's crew. "marine" maps to the
        // marine crew. Player, rival and empty holders give null.
        if (holder.startsWith("crew:")) return Legends.crew(holder.substring(5));
        if (holder.startsWith("boss:")) return Legends.crewOf(holder.substring(5));
        return "marine".equals(holder) ? Legends.crew("marine") : null;
    }

    /** Display name of a spot's holder. */
    public static Component holderName(MinecraftServer server, String spot) {
        String holder = holder(server, spot);
        if (holder.startsWith("player:")) {
            // A player holder's name is the one stored when take() ran, not the player's current
            // name; "?" is shown when it is missing.
            Holding holding = Data.get(server).holdings.get(spot);
            return Component.m_237113_(holding != null && !holding.name.isEmpty() ? holding.name : "?");
        }
        if (holder.startsWith("boss:")) return Component.m_237115_("roadtolaughtale.boss." + holder.substring(5));
        if (holder.startsWith("rival:")) return Component.m_237115_("roadtolaughtale.rival." + holder.substring(6));
        // Only "crew:", "marine" and empty holders reach this point. A crew lookup that fails
        // shows the nobody label.
        Legends.Crew crew = crew(holder);
        return crew != null ? crew.name() : Component.m_237115_("roadtolaughtale.territory.nobody");
    }

    /**
     * Hands a spot to an NPC holder and repaints its flag if it stands already.
     */
    public static void npcTake(MinecraftServer server, String spot, String holder) {
        // holding() creates the record if needed and marks the data dirty. Clearing raider, raidAt
        // and raidUntil drops any raid pending or running on the spot. Clearing former means a
        // later lose() falls back to the default holder.
        Holding holding = holding(server, spot);
        holding.former = "";
        holding.holder = holder;
        holding.name = "";
        holding.raider = "";
        holding.raidAt = 0;
        holding.raidUntil = 0;
        // Called with no site, so raise() only repaints at the known position and never searches
        // for a new one.
        if (holding.flag != null) raise(server.m_129783_(), spot, holding, null);
    }

    /**
     * An NPC crew raids a player's port, landing 10 seconds later.
     * Only works on a player's port with no raid pending or running.
     */
    public static boolean npcRaid(MinecraftServer server, String spot, String raider) {
        // Reads the record without creating one, so a spot never stored cannot be a player's port.
        Holding holding = Data.get(server).holdings.get(spot);
        if (holding == null || !holding.holder.startsWith("player:")) return false;
        // raidUntil above 0 means a raid is being fought, and raidAt above 0 means one is on its
        // way; either one refuses a second raid.
        if (holding.raidUntil > 0 || holding.raidAt > 0) return false;
        holding.raider = raider;
        // At 20 ticks per second, 200 ticks are 10 seconds. The raid only lands if the owner is
        // within 96 blocks of the flag at a 100-tick check. Otherwise the port is lost 12,000
        // ticks after this time.
        holding.raidAt = server.m_129783_().m_46467_() + 200;
        // The raider becomes the holder if the port falls.
        holding.former = raider;
        // The record is changed in place without holding(), so the data must be marked dirty here.
        Data.get(server).m_77762_();
        return true;
    }

    /** Who holds a spot, as a phrase. */
    public static Component holderOf(MinecraftServer server, String spot) {
        String holder = holder(server, spot);
        // Only crew and marine holders get their crew's own ".of" phrase. Bosses, rivals, players
        // and nobody use the generic phrase around holderName(), even when a boss belongs to a
        // crew.
        Legends.Crew crew = holder.startsWith("crew:") || "marine".equals(holder) ? crew(holder) : null;
        return crew != null ? Component.m_237115_("roadtolaughtale.crew." + crew.id() + ".of")
                : Component.m_237110_("roadtolaughtale.territory.of", holderName(server, spot));
    }

    /** Whether that player holds this port. */
    public static boolean owns(ServerPlayer player, String spot) {
        // Compares the full "player:<uuid>" string with the current holder, as read from the saved
        // data on each call.
        return ("player:" + player.m_20148_()).equals(holder(player.f_8924_, spot));
    }

    /** The ports held by a player. */
    public static List<String> holdings(ServerPlayer player) {
        // Only stored records are scanned. The defaults never name a player, so every player-held
        // port is among them.
        List<String> list = new ArrayList<>();
        String me = "player:" + player.m_20148_();
        for (Map.Entry<String, Holding> entry : Data.get(player.f_8924_).holdings.entrySet()) {
            if (me.equals(entry.getValue().holder)) list.add(entry.getKey());
        }
        return list;
    }

    /** All known holders: the defaults merged with the stored holdings. */
    public static Map<String, String> known(MinecraftServer server) {
        // Starts from ORIGIN in its insertion order, and non-empty stored holders override those
        // entries or are appended. Spots held by default only through localBoss() do not appear.
        Map<String, String> all = new LinkedHashMap<>(ORIGIN);
        for (Map.Entry<String, Holding> entry : Data.get(server).holdings.entrySet()) {
            if (!entry.getValue().holder.isEmpty()) all.put(entry.getKey(), entry.getValue().holder);
        }
        return all;
    }

    /** Display name of a spot keyed "isle:*", "road:*" or "story:*". */
    public static Component spotName(String spot) {
        // "road:" spots use the "story.island" key while "story:" spots use "story_island".
        // Unknown keys are shown as the raw string.
        if (spot.startsWith("isle:")) return Component.m_237115_("roadtolaughtale.place." + spot.substring(5));
        if (spot.startsWith("road:")) return Component.m_237115_("roadtolaughtale.story.island." + spot.substring(5));
        if (spot.startsWith("story:")) return Component.m_237115_("roadtolaughtale.story_island." + spot.substring(6));
        return "mary_geoise".equals(spot) ? Component.m_237115_("roadtolaughtale.place.mary_geoise") : Component.m_237113_(spot);
    }

    /** Logo index of the crew flag cloth for a spot's holder. */
    private static int logoOf(MinecraftServer server, String spot) {
        // An empty holder gives logo 13 and a player gives 0. The id is taken after the first
        // colon. For "marine", which has no colon, indexOf gives -1, so the substring starts at 0
        // and the id is "marine" itself.
        String holder = holder(server, spot);
        if (holder.isEmpty()) return 13;
        if (holder.startsWith("player:")) return 0;
        String id = holder.substring(holder.indexOf(':') + 1);
        // Rivals have fixed logos, and any rival not listed gets 14.
        if (holder.startsWith("rival:")) {
            return switch (id) {
                case "kid" -> 8;
                case "law" -> 9;
                case "don_krieg" -> 12;
                default -> 14;
            };
        }
        // Only four bosses have their own logo. Other boss holders fall through to the logo of
        // their crew, found through crew().
        if (holder.startsWith("boss:")) {
            switch (id) {
                case "arlong" -> { return 10; }
                case "doflamingo" -> { return 11; }
                case "don_krieg" -> { return 12; }
                case "crocodile" -> { return 0; }
                default -> { }
            }
        }
        // A holder with no crew, or a crew not in the switch, shows logo 0.
        Legends.Crew crew = crew(holder);
        if (crew == null) return 0;
        return switch (crew.id()) {
            case "straw_hats" -> 1;
            case "red_hair" -> 2;
            case "blackbeard" -> 3;
            case "big_mom" -> 4;
            case "beasts" -> 5;
            case "cross_guild" -> 6;
            case "marine" -> 7;
            case "worst_generation" -> 8;
            default -> 0;
        };
    }

    /** The cloth no longer shows its holder's logo, or the pole top stands without cloth. */
    private static boolean stale(ServerLevel level, String spot, Holding holding) {
        // Looks at the four horizontal neighbours of the pole top. The first flag cloth found
        // decides, by comparing its LOGO with the logo the current holder should show.
        int wanted = logoOf(level.m_7654_(), spot);
        for (Direction way : Direction.Plane.HORIZONTAL) {
            BlockState there = level.m_8055_(holding.flag.m_121945_(way));
            if (there.m_60734_() instanceof CrewFlagBlock) return there.m_61143_(CrewFlagBlock.LOGO) != wanted;
        }
        // When there is no cloth, the flag counts as stale only if the top still holds the pole
        // block. A top that is broken or replaced by something else returns false, and a banner
        // there is handled by the caller.
        return level.m_8055_(holding.flag).m_60713_(Blocks.f_50479_);
    }

    /** Whether this block is a flag cloth or a banner. */
    private static boolean isFlag(BlockState state) {
        // A cheap block check, so onRightClick() only scans the holdings for flag or banner
        // blocks.
        return state.m_60734_() instanceof CrewFlagBlock || state.m_60734_() instanceof BannerBlock;
    }

    /** Whether the position is at or next to the top of that port's flag. */
    private static boolean isFlagOf(Holding holding, BlockPos pos) {
        // Needs the same height as the top and a distance of at most 1 from it. That covers the
        // top itself and the side blocks where the cloth hangs.
        return holding.flag != null && pos.m_123342_() == holding.flag.m_123342_() && pos.m_123333_(holding.flag) <= 1;
    }

    /**
     * Places the flag if it has no position yet, builds its pole and hangs the cloth of the current holder.
     * Without a known position and without a site, nothing happens.
     */
    private static void raise(ServerLevel level, String spot, Holding holding, @Nullable Site site) {
        // A position is searched only once. After that it is persisted, and later calls just
        // rebuild at it.
        if (holding.flag == null) {
            if (site == null) return;
            List<BlockPos> market = site.zone("market");
            // The first market position is the anchor, or else the site centre. Its y is unused
            // because the height is read from the heightmap.
            BlockPos base = market.isEmpty() ? new BlockPos(site.cx, 0, site.cz) : market.get(0);
            BlockPos found = null;
            // The first try sits at +2,+2 from the anchor. Later tries pick random offsets from -6
            // to 6 on each axis, since nextInt(13) minus 6 spans that range, for up to 24 tries.
            for (int tries = 0; tries < 24 && found == null; tries++) {
                int x = base.m_123341_() + (tries == 0 ? 2 : level.f_46441_.m_188503_(13) - 6);
                int z = base.m_123343_() + (tries == 0 ? 2 : level.f_46441_.m_188503_(13) - 6);
                // Columns that are not loaded are skipped so the search does not read unloaded
                // terrain.
                if (!level.m_46805_(new BlockPos(x, 0, z))) continue;
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos foot = new BlockPos(x, y, z);
                // A foot position needs solid ground below, no fluid in it, and air for eleven
                // blocks upward. That leaves room for the pole, which tops out 8 above the foot,
                // and for the cloth.
                boolean clear = level.m_8055_(foot.m_7495_()).m_60804_(level, foot.m_7495_()) && level.m_6425_(foot).m_76178_();
                for (int up = 0; up < 11 && clear; up++) clear = level.m_8055_(foot.m_6630_(up)).m_60795_();
                if (clear) found = foot;
            }
            if (found == null) return;
            // The top is eight above the foot. Example: a foot at y 64 gives a top at 72, and the
            // pole loop later fills 72 down to 64, then stops on the ground at 63.
            holding.flag = found.m_6630_(8);
            Data.get(level.m_7654_()).m_77762_();
        }
        BlockPos top = holding.flag;
        // If the top is not loaded nothing is built, but the position stays stored for the next
        // attempt.
        if (!level.m_46805_(top)) return;
        // The pole goes down from the top, replacing air, replaceable blocks and banners, until it meets other blocks.
        for (int down = 0; down <= 9; down++) {
            BlockPos pole = top.m_6625_(down);
            BlockState there = level.m_8055_(pole);
            if (there.m_60795_() || there.m_247087_() || there.m_60734_() instanceof BannerBlock) {
                level.m_7731_(pole, Blocks.f_50479_.m_49966_(), 3);
            } else if (down > 0 && !there.m_60713_(Blocks.f_50479_)) {
                break;
            }
        }
        // Remove the previous cloth, then hang the new one on a free side.
        Direction side = null;
        // Every cloth on all four sides is removed first, so repainting never leaves two cloths on
        // one pole.
        for (Direction way : Direction.Plane.HORIZONTAL) {
            BlockState there = level.m_8055_(top.m_121945_(way));
            if (there.m_60734_() instanceof CrewFlagBlock) level.m_7731_(top.m_121945_(way), Blocks.f_50016_.m_49966_(), 3);
        }
        // Sides are tried east, west, south, then north. The cloth needs two air blocks outward
        // and air under the first one.
        for (Direction way : new Direction[]{Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH}) {
            BlockPos one = top.m_121945_(way);
            BlockPos two = one.m_121945_(way);
            if (level.m_8055_(one).m_60795_() && level.m_8055_(two).m_60795_()
                    && level.m_8055_(one.m_7495_()).m_60795_()) { side = way; break; }
        }
        // With no free side the pole stays bare. stale() reports that on the next check, so the
        // player tick keeps retrying every 40 ticks.
        if (side == null) return;
        // The cloth faces a direction turned from its side, and its LOGO is recomputed here from
        // the current holder.
        BlockState cloth = RTLBlocks.CREW_FLAG.get().m_49966_()
                .m_61124_(CrewFlagBlock.f_54117_, side.m_122428_())
                .m_61124_(CrewFlagBlock.LOGO, logoOf(level.m_7654_(), spot));
        level.m_7731_(top.m_121945_(side), cloth, 3);
    }

    /**
     * Gets or creates the record and always marks the data dirty. Callers that change the returned
     * record in place are therefore saved even though they never mark it themselves.
     */
    private static Holding holding(MinecraftServer server, String spot) {
        Data data = Data.get(server);
        Holding holding = data.holdings.computeIfAbsent(spot, key -> new Holding());
        data.m_77762_();
        return holding;
    }

    /**
     * Every 2 seconds: keeps the local flag up to date and greets players entering a new spot.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs server-side only, once per tick at its end.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Each player is processed once every 40 of their own ticks, at offset 23, which spreads
        // the work across players. Spectators are skipped.
        if (player.f_19797_ % 40 != 23 || player.m_5833_()) return;
        // Spots and flags exist only in the overworld, the same level the saved data lives in.
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) return;
        ServerLevel level = player.m_284548_();
        if (!enabled(level)) return;
        IslandArrivals.Spot spot = IslandArrivals.at(level, player.m_146903_(), player.m_146907_());
        String here = spot == null ? "" : spot.id();
        // LAST is updated before the null return, so leaving every spot records "". Coming back to
        // the same spot then counts as a new arrival.
        String before = LAST.put(player.m_20148_(), here);
        if (spot == null) return;
        Site site = Sites.at(level, player.m_20183_());
        // Without a site there is nowhere to anchor a flag. Any visited spot with a site gets a
        // stored record, even if nobody ever claims it.
        if (site != null) {
            Holding holding = holding(level.m_7654_(), here);
            // Missing flag, a banner in its place, or a cloth that doesn't match the holder: raise it again.
            if (holding.flag == null || (level.m_46805_(holding.flag)
                    && (level.m_8055_(holding.flag).m_60734_() instanceof BannerBlock || stale(level, here, holding)))) {
                // When no position has been found yet, raise() may fail again. The next 40-tick
                // check then simply retries.
                raise(level, here, holding, site);
            }
        }
        // Arrival reactions fire only when the spot id differs from the last one seen.
        if (here.equals(before)) return;
        entered(level, player, spot);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The pending claim dies with the session, while GRANTS survive until the server stops.
        LAST.remove(event.getEntity().m_20148_());
        CLAIMS.remove(event.getEntity().m_20148_());
    }

    /** Arrival on a spot: a welcome, a rival's guard, or an emperor's warning. */
    private static void entered(ServerLevel level, ServerPlayer player, IslandArrivals.Spot spot) {
        // The holder is read through holder(), so default crew and boss holders trigger reactions
        // just like stored ones.
        String holder = holder(level.m_7654_(), spot.id());
        Legends.Crew crew = crew(holder);
        // An owner gets a short action-bar line, while a visitor to another player's port gets a
        // chat line naming the owner.
        if (holder.startsWith("player:")) {
            if (owns(player, spot.id())) {
                player.m_5661_(Component.m_237110_("roadtolaughtale.territory.home", spot.name()).m_130940_(ChatFormatting.GOLD), true);
            } else {
                player.m_213846_(Component.m_237110_("roadtolaughtale.territory.enter.player", spot.name(), holderName(level.m_7654_(), spot.id())).m_130940_(ChatFormatting.YELLOW));
            }
            return;
        }
        if (holder.startsWith("rival:")) {
            rivalDefends(level, player, spot, holder.substring(6));
            return;
        }
        // Crewless holders and marines stay silent. Boss holders do reach the emperor check
        // through their crew, because crew() resolves "boss:" holders.
        if (crew == null || "marine".equals(crew.id())) return;
        if (!crew.emperor()) return;
        // The last warning per spot is kept in the persisted player data.
        CompoundTag kept = player.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag warned = kept.m_128469_("RoadToLaughTaleTerritoryWarned");
        long now = level.m_46467_();
        // There is a cooldown of 12,000 ticks per spot. Example: warned at 5,000, a return at
        // 16,000 stays silent, but one at 17,000 warns again. The absolute value also silences a
        // stored time that lies ahead of now.
        if (warned.m_128441_(spot.id()) && Math.abs(now - warned.m_128454_(spot.id())) < WARN_EVERY) return;
        warned.m_128356_(spot.id(), now);
        kept.m_128365_("RoadToLaughTaleTerritoryWarned", warned);
        player.getPersistentData().m_128365_("PlayerPersisted", kept);

        Component captain = Component.m_237115_("roadtolaughtale.boss." + crew.captain());
        level.m_5594_(null, player.m_20183_(), RTLSounds.DEN_DEN_RING.get(), SoundSource.PLAYERS, 1F, 1F);
        ScreenFx.card(player, spot.name(), Component.m_237110_("roadtolaughtale.territory.card", crew.name()), 0xE8443A, 90);
        // Standing decides the mood: allies welcomed, betrayers and enemies hunted, the rest watched or left alone.
        int standing = Diplomacy.standing(player, crew.id());
        String mood;
        // Alliance beats everything, then betrayal or a standing of -20 or below. Example:
        // standing -25 means hunt, 12 means calm, and 0 with a crew that is not peaceful gives a
        // 45% chance of hunt, otherwise watch.
        if (Diplomacy.allied(player, crew.id())) mood = "ally";
        else if (Diplomacy.betrayed(player, crew.id()) || standing <= -20) mood = "hunt";
        else if (crew.peaceful() || standing >= 10) mood = "calm";
        else mood = level.f_46441_.m_188503_(100) < 45 ? "hunt" : "watch";
        player.m_213846_(Component.m_237110_("roadtolaughtale.territory.warned", captain, spot.name())
                .m_130940_(ChatFormatting.RED));
        player.m_213846_(Component.m_237110_("roadtolaughtale.territory.mood." + mood, captain)
                .m_130940_("hunt".equals(mood) ? ChatFormatting.DARK_RED : "ally".equals(mood) ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        // A hunting crew sends a squad.
        if ("hunt".equals(mood)) squad(level, crew.id(), player.m_20183_(), 3 + level.f_46441_.m_188503_(3), 20 * 60 * 3);
    }

    /**
     * A rival holding the spot sends its captain and a squad, at most once a day and only if its captain isn't already around.
     */
    private static void rivalDefends(ServerLevel level, ServerPlayer player, IslandArrivals.Spot spot, String id) {
        Rivals.Rival rival = Rivals.byId(level.m_7654_(), id);
        // No guard is sent if that rival's captain is alive within 160 blocks of the player.
        if (rival == null || rivalHere(level, player.m_20183_(), id)) return;
        Holding holding = holding(level.m_7654_(), spot.id());
        long today = level.m_46467_();
        // One guard per 24,000 ticks. Example: guarded at 10,000, an arrival at 30,000 is skipped.
        // A stored time later than now does not block, so the guard comes again.
        if (holding.guardAt > 0 && today >= holding.guardAt && today - holding.guardAt < 24_000) return;
        // The time is stored before the landing is tried, so a failed landing still uses up that
        // day's guard.
        holding.guardAt = today;
        // Land around the flag if it is loaded, else around the player.
        BlockPos center = holding.flag != null && level.m_46805_(holding.flag) ? holding.flag : player.m_20183_();
        // The captain lands 14 blocks out. If there is no dry spot or the spawn fails, the squad
        // and messages are skipped too.
        BlockPos at = landing(level, center, 14.0);
        if (at == null || Rivals.spawnCaptain(level, rival, at, spot.id()) == null) return;
        // "rival" is not "marine", so the squad uses the pirate soldier types. It has 2 plus the
        // rival's fleet members and stays 15 minutes.
        squad(level, "rival", center, 2 + rival.fleet(), 20 * 60 * 15);
        Rivals.announce(player, rival);
        player.m_213846_(Component.m_237110_("roadtolaughtale.territory.rival.here", spot.name(), rival.name())
                .m_130940_(ChatFormatting.RED));
    }

    private static boolean rivalHere(ServerLevel level, BlockPos center, String id) {
        // Counts living mobs whose rival tag equals this id, in a box reaching 160 blocks from the
        // centre on every axis.
        return !level.m_6443_(Mob.class, new AABB(center).m_82400_(160), e -> e.m_6084_()
                && id.equals(e.getPersistentData().m_128461_("RoadToLaughTaleRival"))).isEmpty();
    }

    /** A dry spot to land, at `reach` blocks around the center. */
    @Nullable
    public static BlockPos landing(ServerLevel level, BlockPos center, double reach) {
        // Tries 16 random angles on a circle of radius reach. Example: reach 14 at angle 0 gives x
        // plus 14 and the same z.
        for (int tries = 0; tries < 16; tries++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            int x = center.m_123341_() + (int) Math.round(Math.cos(angle) * reach);
            int z = center.m_123343_() + (int) Math.round(Math.sin(angle) * reach);
            if (!level.m_46805_(new BlockPos(x, 0, z))) continue;
            BlockPos at = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            // A spot is rejected when the block below holds fluid, the surface block has a
            // collision shape, or the height differs from the centre by 24 or more.
            if (level.m_6425_(at.m_7495_()).m_76178_() && level.m_8055_(at).m_60812_(level, at).m_83281_()
                    && Math.abs(at.m_123342_() - center.m_123342_()) < 24) return at;
        }
        return null;
    }

    /** Spawns mineminenomi soldiers that march to the center and leave after `ticks`. Returns how many spawned. */
    public static int squad(ServerLevel level, String crew, BlockPos center, int count, int ticks) {
        // Every crew string except "marine" gets pirate types, including "rival" and "pirates".
        boolean marine = "marine".equals(crew);
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            // The first soldier is a captain, and for pirates each index with remainder 2 mod 3 is
            // a brute. Example: five pirates give captain, grunt, brute, grunt, grunt.
            String id = marine ? i == 0 ? "mineminenomi:marine_captain" : "mineminenomi:marine_grunt"
                    : i == 0 ? "mineminenomi:pirate_captain" : i % 3 == 2 ? "mineminenomi:pirate_brute" : "mineminenomi:pirate_grunt";
            var key = ResourceLocation.m_135820_(id);
            // Unregistered types are skipped. If the mod providing them is absent, nothing spawns
            // and 0 is returned.
            if (key == null || !ForgeRegistries.ENTITY_TYPES.containsKey(key)) continue;
            // Each soldier lands 22 to 29 blocks from the centre, so it has to march in.
            BlockPos at = landing(level, center, 22.0 + level.f_46441_.m_188503_(8));
            // With no landing spot, no entity is created and the slot is skipped.
            Entity entity = at == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(key).m_20615_(level);
            if (!(entity instanceof Mob mob)) {
                // An entity created that is not a Mob is discarded at once so it does not linger
                // unused.
                if (entity != null) entity.m_146870_();
                continue;
            }
            mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360f, 0);
            try {
                // A failed finalizeSpawn is only logged at debug level, and the soldier is still
                // spawned.
                mob.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
            } catch (RuntimeException e) {
                RoadToLaughTale.LOGGER.debug("finalizeSpawn a echoue pour un soldat de {}.", crew, e);
            }
            // invade() uses TAG_FLAG to find its soldiers again, and the server tick uses
            // TAG_UNTIL to send them away.
            mob.getPersistentData().m_128359_(TAG_FLAG, crew);
            mob.getPersistentData().m_128356_(TAG_UNTIL, level.m_46467_() + ticks);
            // Persistence keeps them from despawning naturally, which leaves TAG_UNTIL as the way
            // they leave.
            mob.m_21530_();
            level.m_47205_(mob);
            // March toward the center.
            mob.m_21573_().m_26519_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5, 1.1);
            spawned++;
        }
        return spawned;
    }

    /**
     * Spawns a mini boss captain on an expedition to a spot.
     */
    @Nullable
    private static Mob guest(ServerLevel level, String id, BlockPos at, String spot) {
        // Both the boss definition and a body variant must exist for the id; either missing gives
        // null.
        MiniBosses.Def def = MiniBosses.byId(id);
        CaptainEntity.Variant body = CaptainEntity.Variant.byId(id);
        if (def == null || body == null) return null;
        CaptainEntity captain = RTLEntities.CAPTAIN.get().m_20615_(level);
        if (captain == null) return null;
        captain.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360f, 0);
        captain.setVariant(body);
        // finalizeSpawn runs before the attribute changes, so the definition's health and damage
        // are not overwritten afterwards.
        captain.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
        AttributeInstance health = captain.m_21051_(Attributes.f_22276_);
        if (health != null) {
            // Base max health becomes the definition's health, and current health is filled to
            // match. Attack becomes the base value plus the definition's damage.
            health.m_22100_(def.health());
            captain.m_21153_((float) def.health());
        }
        AttributeInstance attack = captain.m_21051_(Attributes.f_22281_);
        if (attack != null) attack.m_22100_(attack.m_22115_() + def.damage());
        captain.m_6593_(MiniBosses.name(def).m_6881_().m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
        captain.m_20340_(true);
        captain.m_21530_();
        // The mini boss tag makes the server tick keep calling actAs() on it. TAG_RAID keeps
        // onBossDefeated() from handing over a port when it dies.
        captain.getPersistentData().m_128359_("RoadToLaughTaleMiniBoss", id);
        captain.getPersistentData().m_128359_(TAG_RAID, spot);
        BaseModFactions.enlist(captain, false);
        // If the level refuses the entity, null is returned and no entrance effect plays.
        boolean joined = level.m_8860_(captain);
        RoadToLaughTale.LOGGER.info("Territoires : {} en expedition a {} ({}).", id, at.m_123344_(), joined ? "arrive" : "refuse");
        if (!joined) return null;
        // The entrance is bigger for bosses with 500 health or more.
        BossMoves.entrance(level, Vec3.m_82512_(at), def.health() >= 500);
        return captain;
    }

    /**
     * Sends a mini boss to hunt for a side.
     * @param side  the side the hunter fights for
     */
    @Nullable
    public static Mob hunter(ServerLevel level, String id, BlockPos at, String side, int ticks) {
        // The raid tag "hunt" lets the server tick keep driving the mob as a mini boss. The
        // TAG_UNTIL set here then sends it away once it is idle.
        Mob mob = guest(level, id, at, "hunt");
        if (mob == null) return null;
        mob.getPersistentData().m_128359_(TAG_FLAG, side);
        mob.getPersistentData().m_128356_(TAG_UNTIL, level.m_46467_() + ticks);
        return mob;
    }

    /** Whether this spot is the capital of the holder's crew. */
    public static boolean isCapital(String holder, String spot) {
        Legends.Crew crew = crew(holder);
        // True only for the capital listed for the holder's crew; bosses resolve through their
        // crew.
        return crew != null && spot.equals(CAPITAL.get(crew.id()));
    }

    /** Lets a player claim a spot without beating its master, until the given game time. */
    public static void grant(ServerPlayer player, String spot, long until) {
        // A newer grant for the same spot replaces the older one.
        GRANTS.computeIfAbsent(player.m_20148_(), id -> new HashMap<>()).put(spot, until);
    }

    /** Whether the player has a running grant for the spot. */
    private static boolean granted(ServerPlayer player, String spot, long now) {
        Map<String, Long> mine = GRANTS.get(player.m_20148_());
        // The grant is valid strictly before its end time. Expired entries stay in the map until
        // the server stops.
        return mine != null && mine.getOrDefault(spot, 0L) > now;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Only the memory maps are cleared; ports and raids persist in the saved data.
        LAST.clear();
        CLAIMS.clear();
        GRANTS.clear();
    }

    /**
     * A right click on a port's flag starts or confirms a claim.
     */
    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        // Only server-side main-hand clicks are handled, so one click is not processed twice, once
        // per hand.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getLevel() instanceof ServerLevel level) || !level.m_46472_().equals(Level.f_46428_)) return;
        if (!isFlag(level.m_8055_(event.getPos()))) return;
        if (!enabled(level)) return;
        // The first record whose flag top matches wins. The click is cancelled so the block's own
        // interaction does not run.
        for (Map.Entry<String, Holding> entry : Data.get(level.m_7654_()).holdings.entrySet()) {
            if (!isFlagOf(entry.getValue(), event.getPos())) continue;
            event.setCanceled(true);
            flagClicked(level, player, entry.getKey(), entry.getValue());
            return;
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Players in creative mode may break anything.
        if (!(event.getLevel() instanceof ServerLevel level) || event.getPlayer().m_7500_()) return;
        if (!level.m_46472_().equals(Level.f_46428_)) return;
        // Flag cloths can't be broken outside creative mode.
        if (event.getState().m_60734_() instanceof CrewFlagBlock) { event.setCanceled(true); return; }
        // Nor can the pole under a port's flag.
        for (Holding holding : Data.get(level.m_7654_()).holdings.values()) {
            // Protects the column of the flag from the top down to nine below it, the span raise()
            // fills. Example: a top at 72 protects 63 to 72, including the ground under the pole.
            if (holding.flag == null || holding.flag.m_123341_() != event.getPos().m_123341_()
                    || holding.flag.m_123343_() != event.getPos().m_123343_()) continue;
            if (event.getPos().m_123342_() <= holding.flag.m_123342_() && event.getPos().m_123342_() >= holding.flag.m_123342_() - 9) {
                event.setCanceled(true);
                return;
            }
        }
    }

    private static void flagClicked(ServerLevel level, ServerPlayer player, String spot, Holding holding) {
        MinecraftServer server = level.m_7654_();
        String holder = holder(server, spot);
        Component place = spotName(spot);
        // The owner only sees the tribute this port pays.
        if (owns(player, spot)) {
            player.m_213846_(Component.m_237110_("roadtolaughtale.territory.mine", place, Legends.berries(TRIBUTE))
                    .m_130940_(ChatFormatting.GOLD));
            return;
        }
        // A boss holder, or the captain of a crew's capital, must be beaten first unless a grant is running.
        String master = holder.startsWith("boss:") ? holder.substring(5) : null;
        Legends.Crew held = crew(holder);
        if (master == null && held != null && spot.equals(CAPITAL.get(held.id()))) master = held.captain();
        // Only masters known as mini bosses block the claim, and a past defeat or a running grant
        // lifts the block.
        if (master != null && MiniBosses.byId(master) != null && !MiniBosses.defeated(player, master)
                && !granted(player, spot, level.m_46467_())) {
            player.m_213846_(Component.m_237110_("roadtolaughtale.territory.beat_first",
                    Component.m_237115_("roadtolaughtale.boss." + master), place).m_130940_(ChatFormatting.RED));
            return;
        }
        // An unclaimed island can only be taken by a friend of the island.
        if (holder.isEmpty() && spot.startsWith("isle:") && !IslandDeeds.friend(player, spot.substring(5))) {
            player.m_213846_(Component.m_237110_("roadtolaughtale.territory.not_friend", place).m_130940_(ChatFormatting.YELLOW));
            return;
        }
        // A rival holder blocks the claim while its captain is alive within 160 blocks of the
        // flag, or of the player if no flag is known.
        if (holder.startsWith("rival:") && rivalHere(level, flagOr(holding, player), holder.substring(6))) {
            player.m_213846_(Component.m_237110_("roadtolaughtale.territory.beat_first",
                    holderName(server, spot), place).m_130940_(ChatFormatting.RED));
            return;
        }
        long now = level.m_46467_();
        long[] offer = CLAIMS.get(player.m_20148_());
        // The second click must hit the same spot, compared by hash, within 120 ticks. Example: an
        // offer at 1,000 is confirmed by a click at 1,110, while a click at 1,130 makes a new
        // offer.
        if (offer != null && offer[0] == spot.hashCode() && now - offer[1] <= 20 * 6) {
            CLAIMS.remove(player.m_20148_());
            // A reprisal follows only when the spot had a holder and no master had to be beaten.
            // Beating a boss or captain wins the port without a raid back.
            take(level, player, spot, master == null && !holder.isEmpty());
            return;
        }
        // A new offer replaces any earlier one, including one for another spot.
        CLAIMS.put(player.m_20148_(), new long[]{spot.hashCode(), now});
        player.m_213846_(Component.m_237110_(holder.isEmpty() ? "roadtolaughtale.territory.offer.free"
                : master != null ? "roadtolaughtale.territory.offer.beaten" : "roadtolaughtale.territory.offer.absent",
                place, holderName(server, spot)).m_130940_(ChatFormatting.YELLOW));
    }

    /** The recorded flag position, or the player's. */
    private static BlockPos flagOr(Holding holding, ServerPlayer player) {
        return holding.flag != null ? holding.flag : player.m_20183_();
    }

    /**
     * The player takes the port.
     * @param reprisal  whether the former holder comes back to raid it
     */
    public static void take(ServerLevel level, ServerPlayer player, String spot, boolean reprisal) {
        MinecraftServer server = level.m_7654_();
        // Taking a port the player already holds changes nothing.
        String old = holder(server, spot);
        if (old.equals("player:" + player.m_20148_())) return;
        // Both names are captured before the holder changes, because holderName() and holderOf()
        // read the current holder.
        Component oldName = holderName(server, spot);
        Component oldOf = holderOf(server, spot);
        Holding holding = holding(server, spot);
        // An NPC former holder is kept: the port falls back to it if lost.
        holding.former = old.startsWith("player:") ? "" : old;
        holding.holder = "player:" + player.m_20148_();
        holding.name = player.m_36316_().getName();

        // The crew that held it turns against the player.
        Legends.Crew crew = crew(old);
        // The crew behind the old holder, including a boss's crew or the marines, is betrayed and
        // loses 40 standing.
        if (crew != null) {
            Diplomacy.betray(player, crew);
            Diplomacy.shift(player, crew.id(), -40);
        }
        // Any NPC holder, whether crew, boss, rival or marines, starts a vendetta and marks the
        // conquest. A free spot or a player's spot does not.
        if (!old.isEmpty() && !old.startsWith("player:")) {
            Vendetta.declare(player, old, 1);
            Saga.mark(player, "conquest");
        }

        // The former holder comes back within 1 to 1.5 minutes.
        if (reprisal && !old.isEmpty()) {
            holding.raider = old;
            holding.raidAt = level.m_46467_() + 20 * 60 + level.f_46441_.m_188503_(600);
            holding.raidUntil = 0;
        }

        // The site comes from the player's position. If none is there and no flag is known yet,
        // the port stays without a flag until a player tick finds a site.
        raise(level, spot, holding, Sites.at(level, player.m_20183_()));
        Component place = spotName(spot);
        // Particles appear only when a flag position exists.
        if (holding.flag != null) {
            level.m_8767_(ParticleTypes.f_123815_, holding.flag.m_123341_() + 0.5,
                    holding.flag.m_123342_() + 1, holding.flag.m_123343_() + 0.5, 60, 0.6, 1, 0.6, 0.1);
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12496_, SoundSource.PLAYERS, 1F, 1F);
        ScreenFx.card(player, place, Component.m_237115_("roadtolaughtale.territory.taken.card"), 0xF2C14E, 110);
        // With a reprisal the message names the old holder directly. Otherwise it uses the "of"
        // phrase.
        player.m_213846_(Component.m_237110_(reprisal && !old.isEmpty() ? "roadtolaughtale.territory.taken.reprisal" : "roadtolaughtale.territory.taken",
                place, reprisal && !old.isEmpty() ? oldName : oldOf, Legends.berries(TRIBUTE)).m_130940_(ChatFormatting.GOLD));
        WorldEventLog.post(server, NewsEvent.custom(
                Component.m_237110_("roadtolaughtale.territory.news.taken.h", player.m_7755_(), place),
                Component.m_237110_(old.isEmpty() ? "roadtolaughtale.territory.news.taken.b.free"
                        : "roadtolaughtale.territory.news.taken.b", player.m_7755_(), place, oldOf),
                55));
    }

    /**
     * Beating the master of a port on its island hands the port to the winner.
     */
    public static void onBossDefeated(ServerLevel level, ServerPlayer winner, MiniBosses.Def def, LivingEntity victim) {
        if (!enabled(level)) return;
        // Bosses on an expedition hand over nothing.
        if (victim.getPersistentData().m_128441_(Territories.TAG_RAID)) return;
        IslandArrivals.Spot spot = IslandArrivals.at(level, victim.m_146903_(), victim.m_146907_());
        if (spot == null) return;
        String holder = holder(level.m_7654_(), spot.id());
        Legends.Crew crew = crew(holder);
        // The dead boss is master if it is the boss holder itself, or if it is the crew captain
        // killed on that crew's capital. Example: the beasts captain killed at "road:wano" counts,
        // while killed at "isle:punk_hazard" does not.
        boolean master = holder.equals("boss:" + def.id())
                || crew != null && def.id().equals(crew.captain()) && spot.id().equals(CAPITAL.get(crew.id()));
        if (!master) return;
        // No reprisal follows a port won by beating its master.
        take(level, winner, spot.id(), false);
    }

    /** Every 2s, sends expired soldiers away; every 5s, runs raids and the daily tribute. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        if (event.phase != TickEvent.Phase.END || server == null) return;
        ServerLevel level = server.m_129783_();
        long now = level.m_46467_();
        // Every 40 ticks, at offset 13, living mobs are copied out first so that discarding them
        // does not happen while the level's entities are being iterated.
        if (now % 40 == 13) {
            List<Mob> mobs = new ArrayList<>();
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof Mob mob && mob.m_6084_()) mobs.add(mob);
            }
            for (Mob mob : mobs) {
                CompoundTag data = mob.getPersistentData();
                // Expedition bosses keep acting as their mini boss.
                if (data.m_128441_(TAG_RAID) && data.m_128441_("RoadToLaughTaleMiniBoss")) {
                    MiniBosses.actAs(level, data.m_128461_("RoadToLaughTaleMiniBoss"), mob);
                    if (data.m_128441_(TAG_UNTIL) && now > data.m_128454_(TAG_UNTIL) && mob.m_5448_() == null) {
                        level.m_8767_(ParticleTypes.f_123796_, mob.m_20185_(), mob.m_20186_() + 1, mob.m_20189_(), 14, 0.4, 0.7, 0.4, 0.02);
                        mob.m_146870_();
                    }
                    continue;
                }
                // Mobs without TAG_UNTIL are never touched here.
                boolean out = data.m_128441_(TAG_UNTIL) && now > data.m_128454_(TAG_UNTIL);
                // Past their time and not fighting: they leave.
                if (out && mob.m_5448_() == null) {
                    level.m_8767_(ParticleTypes.f_123796_, mob.m_20185_(), mob.m_20186_() + 1, mob.m_20189_(), 10, 0.3, 0.5, 0.3, 0.02);
                    mob.m_146870_();
                }
            }
        }
        // Raids and tribute run every 100 ticks, at offset 37.
        if (now % 100 != 37 || !enabled(level)) return;
        Data data = Data.get(server);
        for (Map.Entry<String, Holding> entry : data.holdings.entrySet()) {
            Holding holding = entry.getValue();
            if (!holding.holder.startsWith("player:")) continue;
            // The uuid follows the seven characters of "player:". owner is null when that player
            // is offline.
            ServerPlayer owner = server.m_6846_().m_11259_(UUID.fromString(holding.holder.substring(7)));
            // A running raid is always checked before any pending one.
            if (holding.raidUntil > 0) {
                fight(level, entry.getKey(), holding, owner, now);
                data.m_77762_();
                continue;
            }
            // A pending raid lands only when its time has come and the owner is online in this
            // level within 96 blocks of the flag. The distance is compared squared.
            if (holding.raidAt > 0 && now >= holding.raidAt && owner != null && owner.m_9236_() == level
                    && holding.flag != null && owner.m_20238_(Vec3.m_82512_(holding.flag)) < 96 * 96) {
                invade(level, entry.getKey(), holding, owner, now);
                data.m_77762_();
                continue;
            }
            // A port is lost 12,000 ticks after the landing time if the owner is online anywhere
            // but never came close. Offline owners keep the port.
            if (holding.raidAt > 0 && now >= holding.raidAt + 20 * 60 * 10 && owner != null && holding.flag != null) {
                // The owner stayed away for 10 minutes: the port is lost without a fight.
                Legends.Crew back = crew(holding.raider);
                lose(level, entry.getKey(), holding, owner, back != null ? back.name() : holderNameOf(holding.raider));
                // lose() does not clear raidAt, so it is reset here, or the same raid would fire
                // again. raider stays set.
                holding.raidAt = 0;
                data.m_77762_();
            }
        }
        // Tribute: once per Minecraft day, in berries, per port not under raid.
        long day = level.m_46468_() / 24_000;
        if (day != data.day) {
            boolean first = data.day < 0;
            data.day = day;
            data.m_77762_();
            // The first day ever seen is only recorded, so fresh data pays no tribute at once.
            if (first) return;
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                int count = 0;
                // Only ports with no raid pending or running count, and only online players are
                // paid; an offline player misses that day.
                for (String held : holdings(player)) {
                    Holding one = data.holdings.get(held);
                    if (one != null && one.raidAt == 0 && one.raidUntil == 0) count++;
                }
                // The message is sent only if the berries were actually given.
                if (count > 0 && Berries.give(player, TRIBUTE * count)) {
                    player.m_213846_(Component.m_237110_("roadtolaughtale.territory.tribute", count, Legends.berries(TRIBUTE * count))
                            .m_130940_(ChatFormatting.GOLD));
                }
            }
        }
    }

    /** The raid lands: officers, soldiers and a ship around the flag. */
    private static void invade(ServerLevel level, String spot, Holding holding, ServerPlayer owner, long now) {
        // The caller only reaches this with a known flag position.
        BlockPos flag = holding.flag;
        Legends.Crew crew = crew(holding.raider);
        // A crewless raider sends pirate soldiers, and marines send marine soldiers.
        String side = crew != null ? crew.id() : "pirates";
        int landed = 0;
        // Leaders first: up to three crew officers, or the boss or rival captain.
        if (crew == null || "marine".equals(crew.id())) {
            if (holding.raider.startsWith("boss:")) {
                BlockPos at = landing(level, flag, 30);
                if (at != null && guest(level, holding.raider.substring(5), at, spot) != null) landed++;
            } else if (holding.raider.startsWith("rival:")) {
                Rivals.Rival rival = Rivals.byId(level.m_7654_(), holding.raider.substring(6));
                BlockPos at = landing(level, flag, 30);
                Mob chief = rival == null || at == null ? null : Rivals.spawnCaptain(level, rival, at, "");
                if (chief != null) {
                    chief.getPersistentData().m_128359_(TAG_RAID, spot);
                    landed++;
                }
            }
        } else {
            // Up to three crew members land, at 30, 34 and 38 blocks as more of them succeed. A
            // member whose spawn fails is skipped.
            int officers = 0;
            for (Legends.Legend legend : Legends.members(crew.id())) {
                if (officers >= 3) break;
                BlockPos at = landing(level, flag, 30 + officers * 4);
                if (at == null) continue;
                if (guest(level, legend.id(), at, spot) != null) officers++;
            }
            landed += officers;
        }
        int before = landed;
        // Five soldiers come for 20 minutes; their count only feeds the log.
        landed += squad(level, side, flag, 5, 20 * 60 * 20);
        // The soldiers join the expedition.
        if (landed > before) {
            // Soldiers of the same side within 48 blocks that are not yet on a raid join this one.
            // That includes other squads of that side nearby.
            for (Mob mob : level.m_6443_(Mob.class, new AABB(flag).m_82400_(48), e -> side.equals(e.getPersistentData().m_128461_(TAG_FLAG))
                    && !e.getPersistentData().m_128441_(TAG_RAID))) {
                mob.getPersistentData().m_128359_(TAG_RAID, spot);
            }
        }
        // A ship off the coast, on water.
        for (int tries = 0; tries < 8; tries++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            double x = flag.m_123341_() + Math.cos(angle) * 110;
            double z = flag.m_123343_() + Math.sin(angle) * 110;
            BlockPos sea = BlockPos.m_274561_(x, level.m_5736_() - 1, z);
            if (!level.m_46805_(sea) || level.m_6425_(sea).m_76178_()) continue;
            // The second argument differs for marine raids.
            NpcShips.spawn(level, x, z, "marine".equals(side) ? 2 : 1);
            break;
        }
        // The raid moves from pending to running: the owner must hold for 9,600 ticks, and the
        // time is pushed back while the owner is offline.
        holding.raidAt = 0;
        holding.raidUntil = now + 20 * 60 * 8; // The owner must hold out for 8 minutes.
        Component who = crew != null ? crew.name() : holderNameOf(holding.raider);
        // Every player within 128 blocks of the flag is warned, not only the owner.
        for (ServerPlayer near : level.m_6907_()) {
            if (near.m_20238_(Vec3.m_82512_(flag)) < 128 * 128) {
                ScreenFx.card(near, who, Component.m_237110_("roadtolaughtale.territory.raid.card", spotName(spot)), 0xE8443A, 120);
                near.m_213846_(Component.m_237110_("roadtolaughtale.territory.raid", who, spotName(spot)).m_130940_(ChatFormatting.DARK_RED));
            }
        }
        level.m_5594_(null, flag, SoundEvents.f_12355_.m_203334_(), SoundSource.HOSTILE, 64F, 0.8F);
        RoadToLaughTale.LOGGER.info("Territoires : {} vient reprendre {} ({} debarques).", holding.raider, spot, landed);
    }

    private static Component holderNameOf(String holder) {
        return holder.startsWith("boss:") ? Component.m_237115_("roadtolaughtale.boss." + holder.substring(5))
                : holder.startsWith("rival:") ? Component.m_237115_("roadtolaughtale.rival." + holder.substring(6))
                : Component.m_237115_("roadtolaughtale.territory.nobody");
    }

    /**
     * Checks a running raid: won when no raider is left near the flag, lost if the owner leaves or time runs out.
     */
    private static void fight(ServerLevel level, String spot, Holding holding, @Nullable ServerPlayer owner, long now) {
        BlockPos flag = holding.flag;
        // Without a flag the raid just ends, with no winner and no loss.
        if (flag == null) { holding.raidUntil = 0; return; }
        boolean loaded = level.m_143340_(flag);
        // Unloaded: the raiders are assumed to be still there.
        int left = loaded ? level.m_6443_(Mob.class, new AABB(flag).m_82400_(96),
                e -> e.m_6084_() && spot.equals(e.getPersistentData().m_128461_(TAG_RAID))).size() : 1;
        Legends.Crew crew = crew(holding.raider);
        Component who = crew != null ? crew.name() : holderNameOf(holding.raider);
        RoadToLaughTale.LOGGER.debug("Territoires : combat pour {}, {} assaillants en vue (charge : {}).", spot, left, loaded);
        // The win clears the raid. An online owner gets five times the tribute, which is 200,000
        // berries.
        if (loaded && left == 0) {
            holding.raidUntil = 0;
            holding.raider = "";
            if (owner != null) {
                long prize = TRIBUTE * 5;
                Berries.give(owner, prize);
                owner.m_213846_(Component.m_237110_("roadtolaughtale.territory.raid.won", who, spotName(spot), Legends.berries(prize))
                        .m_130940_(ChatFormatting.GOLD));
                ScreenFx.triumph(level, Vec3.m_82512_(flag), 18);
                WorldEventLog.post(level.m_7654_(), NewsEvent.custom(
                        Component.m_237110_("roadtolaughtale.territory.news.held.h", owner.m_7755_(), spotName(spot)),
                        Component.m_237110_("roadtolaughtale.territory.news.held.b", owner.m_7755_(), spotName(spot), who), 65));
            }
            return;
        }
        // Owner offline: the deadline is pushed back.
        if (owner == null) { holding.raidUntil += 100; return; }
        // The owner is gone when dead, in another level, or more than 160 blocks from the flag;
        // either that or the deadline loses the port.
        boolean gone = !owner.m_6084_() || owner.m_9236_() != level || owner.m_20238_(Vec3.m_82512_(flag)) > 160 * 160;
        if (gone || now > holding.raidUntil) lose(level, spot, holding, owner, who);
    }

    /** The owner loses the port to its former holder. */
    private static void lose(ServerLevel level, String spot, Holding holding, @Nullable ServerPlayer owner, Component who) {
        // The name is kept for the news before being cleared. If former is "", holder() falls back
        // to the default holder.
        String name = holding.name;
        holding.holder = holding.former;
        holding.name = "";
        holding.raidUntil = 0;
        // The raiders leave soon; the expedition bosses at once.
        if (holding.flag != null) {
            // Raiders within 128 blocks get 600 more ticks, so they walk off soon after, while
            // mini bosses vanish at once.
            for (Mob mob : level.m_6443_(Mob.class, new AABB(holding.flag).m_82400_(128),
                    e -> spot.equals(e.getPersistentData().m_128461_(TAG_RAID)))) {
                mob.getPersistentData().m_128356_(TAG_UNTIL, level.m_46467_() + 600);
                if (mob.getPersistentData().m_128441_("RoadToLaughTaleMiniBoss")) mob.m_146870_();
            }
        }
        // The flag is repainted for the new holder at its known position.
        raise(level, spot, holding, null);
        if (owner != null) {
            owner.m_213846_(Component.m_237110_("roadtolaughtale.territory.raid.lost", spotName(spot), holderOf(level.m_7654_(), spot))
                    .m_130940_(ChatFormatting.DARK_RED));
        }
        WorldEventLog.post(level.m_7654_(), NewsEvent.custom(
                Component.m_237110_("roadtolaughtale.territory.news.lost.h", who, spotName(spot)),
                Component.m_237110_("roadtolaughtale.territory.news.lost.b", who, spotName(spot), name), 55));
    }

    /**
     * An owner dying near his port during a raid loses it.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Any death of an owner within 160 blocks of a port under a running raid loses that port.
        // Several ports can be lost at once.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) return;
        String me = "player:" + player.m_20148_();
        for (Map.Entry<String, Holding> entry : Data.get(level.m_7654_()).holdings.entrySet()) {
            Holding holding = entry.getValue();
            if (!me.equals(holding.holder) || holding.raidUntil <= 0 || holding.flag == null) continue;
            if (player.m_20238_(Vec3.m_82512_(holding.flag)) >= 160 * 160) continue;
            Legends.Crew crew = crew(holding.raider);
            lose(level, entry.getKey(), holding, player, crew != null ? crew.name() : holderNameOf(holding.raider));
            Data.get(level.m_7654_()).m_77762_();
        }
    }

    /** Debug: grants the current spot to the player for 10 minutes. */
    public static boolean debugGrant(ServerPlayer player) {
        // 12,000 ticks are 10 minutes.
        IslandArrivals.Spot spot = IslandArrivals.at(player.m_284548_(), player.m_146903_(), player.m_146907_());
        if (spot == null) return false;
        grant(player, spot.id(), player.m_284548_().m_46467_() + 12000L);
        return true;
    }

    /** Debug: makes the pending raid on the current port land now. */
    public static boolean debugRaid(ServerPlayer player) {
        IslandArrivals.Spot spot = IslandArrivals.at(player.m_284548_(), player.m_146903_(), player.m_146907_());
        Holding holding = spot == null ? null : Data.get(player.f_8924_).holdings.get(spot.id());
        if (holding == null || holding.raider.isEmpty() || holding.flag == null) return false;
        // Time 1 is always already past, so the raid lands at the next 100-tick check if the owner
        // is near. The server tick only handles it when the port is held by a player.
        holding.raidAt = 1;
        return true;
    }

    /** Debug: frees the current port. */
    public static boolean debugRelease(ServerPlayer player) {
        IslandArrivals.Spot spot = IslandArrivals.at(player.m_284548_(), player.m_146903_(), player.m_146907_());
        Holding holding = spot == null ? null : Data.get(player.f_8924_).holdings.get(spot.id());
        if (holding == null) return false;
        // An empty holder makes holder() fall back to the default, so a default-held spot goes
        // back to its default holder.
        holding.holder = ""; holding.raider = ""; holding.raidAt = 0; holding.raidUntil = 0;
        holding.former = ""; holding.name = "";
        Data.get(player.f_8924_).m_77762_();
        // The flag is repainted for whoever holds the spot now.
        raise(player.m_284548_(), spot.id(), holding, null);
        return true;
    }

    /** Debug: the flag position of the current port. */
    @Nullable
    public static BlockPos debugFlag(ServerPlayer player) {
        IslandArrivals.Spot spot = IslandArrivals.at(player.m_284548_(), player.m_146903_(), player.m_146907_());
        Holding holding = spot == null ? null : Data.get(player.f_8924_).holdings.get(spot.id());
        // Null when the spot has no record or no flag yet.
        return holding == null ? null : holding.flag;
    }

    /** The state of one port: holder, flag and raid. */
    private static final class Holding {
        String holder = ""; // "player:uuid", "crew:id", "boss:id", "rival:id", "marine", "" for nobody
        String name = "";   // name of a player holder
        /**
         * The top of the pole, eight above the ground position raise() found. Null until one is
         * placed.
         */
        @Nullable BlockPos flag;
        String raider = ""; // who comes to take the port back, "" if nobody
        long raidAt;        // game time the raid lands, 0 if none pending
        long raidUntil;     // end of the running raid, 0 if none
        String former = ""; // holder the port falls back to if lost
        long guardAt;       // last time a rival's guard was sent here
    }

    /**
     * The ports, saved with the overworld.
     */
    private static final class Data extends SavedData {
        /**
         * Keyed by spot id. This map is unordered, so the saved list order is not fixed.
         */
        final Map<String, Holding> holdings = new HashMap<>();
        /**
         * -1 means no day has been seen yet, so the first observation pays nothing.
         */
        long day = -1;

        static Data get(MinecraftServer server) {
            // Loads the overworld's stored data under this name, or creates it empty the first
            // time.
            return server.m_129783_().m_8895_().m_164861_(Data::load, Data::new, "roadtolaughtale_territories");
        }

        static Data load(CompoundTag tag) {
            Data data = new Data();
            data.day = tag.m_128454_("Day");
            // Reads the list of compound entries, tag type 10, one per spot.
            ListTag list = tag.m_128437_("Holdings", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag one = list.m_128728_(i);
                Holding holding = new Holding();
                holding.holder = one.m_128461_("Holder");
                holding.name = one.m_128461_("Name");
                // The flag is stored as a packed long. An absent key leaves it null.
                holding.flag = one.m_128441_("Flag") ? BlockPos.m_122022_(one.m_128454_("Flag")) : null;
                holding.raider = one.m_128461_("Raider");
                holding.raidAt = one.m_128454_("RaidAt");
                holding.raidUntil = one.m_128454_("RaidUntil");
                holding.former = one.m_128461_("Former");
                holding.guardAt = one.m_128454_("GuardAt");
                // Each entry carries its own spot key, which becomes the map key.
                data.holdings.put(one.m_128461_("Spot"), holding);
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128356_("Day", day);
            ListTag list = new ListTag();
            for (Map.Entry<String, Holding> entry : holdings.entrySet()) {
                Holding holding = entry.getValue();
                CompoundTag one = new CompoundTag();
                one.m_128359_("Spot", entry.getKey());
                one.m_128359_("Holder", holding.holder);
                one.m_128359_("Name", holding.name);
                // The flag is written only when known, matching the presence check in load().
                if (holding.flag != null) one.m_128356_("Flag", holding.flag.m_121878_());
                one.m_128359_("Raider", holding.raider);
                one.m_128356_("RaidAt", holding.raidAt);
                one.m_128356_("RaidUntil", holding.raidUntil);
                one.m_128359_("Former", holding.former);
                one.m_128356_("GuardAt", holding.guardAt);
                list.add(one);
            }
            tag.m_128365_("Holdings", list);
            return tag;
        }
    }
}
