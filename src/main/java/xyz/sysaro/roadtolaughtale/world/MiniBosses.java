/*
 * Keeps a static table of mini-boss definitions, each carrying a function that finds its den, and
 * drives them from Forge events. On every level tick where the game time modulo 40 is 11, each den
 * in that dimension is resolved, the living boss is found, reclaimed or spawned, and then his bar,
 * his moves (through power) and a small crew are kept up. Deaths of tagged bosses and crewmen
 * update the shared Data record, the winner's persistent tags and the island liberation quest,
 * which ends in a reward and a timed firework banquet. BARS, ANNOUNCED and BANQUETS are static and
 * cleared when the server stops. The force flag is true only inside where, so den functions load
 * chunks for an explicit lookup but never during the regular tick.
 */
package xyz.sysaro.roadtolaughtale.world;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.compat.BaseModFactions;
import xyz.sysaro.roadtolaughtale.compat.BaseModFruits;
import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.data.RoadClues;
import xyz.sysaro.roadtolaughtale.entities.CaptainEntity;
import xyz.sysaro.roadtolaughtale.init.RTLAdvancements;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.life.Berries;
import xyz.sysaro.roadtolaughtale.life.LifeRegistry;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;
import xyz.sysaro.roadtolaughtale.world.features.RoadIslandLayout;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;
import xyz.sysaro.roadtolaughtale.world.features.StoryPlan;
import xyz.sysaro.roadtolaughtale.world.features.WholeCakeLayout;
import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;

/**
 * Mini-boss hunting across the overworld islands, the fishman realm and the sky.
 *
 * Each one has a fixed den, spawns when a player comes close, shows a boss bar, fights with
 * signature moves and may keep a crew around him. Beating an island's captains and their crews
 * frees the island.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MiniBosses {

    /** Entity tag - lets drops, listing and the bar recognize a fresh spawn as one of ours. */
    public static final String TAG = "RoadToLaughTaleMiniBoss";
    /** Persisted defeat keys. */
    private static final String TAG_KILLS = "RoadToLaughTaleBossKills";
    /**
     * Boss persistent-data flag set the first time his health falls to half or lower; power and
     * kit read it to pick the stronger numbers, and it stays set on that entity from then on, so
     * the rage burst happens once per entity.
     */
    private static final String TAG_RAGE = "RoadToLaughTaleBossRage";
    /** Wake distance of a den. */
    private static final double WAKE = 56.0;
    /** Home radius of a boss and his crew. */
    private static final int LEASH = 22;

    /**
     * @param id     stable identifier
     * @param band   crew or chapter it belongs to
     * @param entity entity type
     * @param where  den position, or null when it cannot be found
     */
    public record Def(String id, String band, ResourceKey<Level> dimension, String entity,
            double health, double damage, long berries, Function<ServerLevel, BlockPos> where,
            String place) {}

    /**
     * Registration order matters: register appends, so the level tick, bands, the wanted listing
     * and the band-completion check walk bosses in this order, and an id registered again moves to
     * the end.
     */
    private static final List<Def> DEFS = new ArrayList<>();
    /**
     * One bar per boss id, built lazily by bar and removed by hide; a single bar object is shown
     * to every player in range of that boss.
     */
    private static final Map<String, ServerBossEvent> BARS = new HashMap<>();
    /**
     * Keys are "playerUUID:bossId" and values the game time of that player's last chat
     * announcement for that boss; entries are never pruned here, only cleared when the server
     * stops.
     */
    private static final Map<String, Long> ANNOUNCED = new HashMap<>();
    /** At most one announcement per 18000 ticks per boss and player. */
    private static final long ANNOUNCE_EVERY = 18000L;

    /**
     * True only while where runs its den function; holy, grounded and standing read it, so the
     * periodic tick (force false) returns null for unloaded positions instead of loading them.
     */
    private static boolean force;

    static {
        // The static block fills DEFS at class load. Later entries replace earlier ones with the
        // same id, and each crewify call must come after the registration of the boss it moves,
        // because it looks the id up in DEFS.
        String captain = "mineminenomi:pirate_captain";
        String notorious = "mineminenomi:pirate_notorious_captain";
        String brute = "mineminenomi:pirate_brute";
        // Fishman realm anchor; the seven realm bosses stand around it at offsets of 6 or 14
        // blocks, so for example dosun's den is the fixed block (-226, 71, 116).
        int x = -232;
        int z = 110;
        int y = 71;
        // realm arguments are id, entity, health, damage, berries and the x, y, z of a fixed den
        // in the fishman dimension.
        realm("hody_jones", notorious, 320.0, 8.0, 3000000L, x, y, z);
        realm("dosun", brute, 170.0, 5.0, 600000L, x + 6, y, z + 6);
        realm("zeo", captain, 150.0, 4.0, 600000L, x - 6, y, z + 6);
        realm("daruma", brute, 140.0, 4.0, 500000L, x + 6, y, z - 6);
        realm("ikaros_much", captain, 160.0, 5.0, 600000L, x - 6, y, z - 6);
        realm("hyouzou", notorious, 220.0, 7.0, 1200000L, x + 14, y, z);
        realm("vander_decken", notorious, 240.0, 6.0, 1500000L, x - 14, y, z);
        // sky arguments end with u, v, y: a negative y (the -1 used for satori, shura, gedatsu and
        // ohm) makes the den SkyRealm.ground at u, v, while eneru's positive 228 goes through the
        // sky story plan instead.
        sky("eneru", notorious, 380.0, 9.0, 5000000L, 0, -175, 228);
        sky("satori", captain, 170.0, 4.0, 700000L, -40, 30, -1);
        sky("shura", captain, 180.0, 5.0, 700000L, -78, -32, -1);
        sky("gedatsu", brute, 190.0, 5.0, 700000L, -82, 34, -1);
        sky("ohm", notorious, 230.0, 6.0, 1000000L, -50, -6, -1);
        String marine = "mineminenomi:marine_captain";
        String admiral = "mineminenomi:marine_vice_admiral";
        String pacifista = "mineminenomi:pacifista";
        // higuma is the only isle call with an offset; his den is the island's boss spot shifted
        // by 150 blocks on both x and z before grounding.
        isle("higuma", "east_blue", "starter_east_blue", captain, 90.0, 2.0, 80000L, 150, 150);
        isle("morgan", "east_blue", "shells_town", marine, 150.0, 4.0, 400000L);
        isle("buggy", "east_blue", "organ_islands", notorious, 170.0, 4.0, 1500000L);
        isle("kuro", "east_blue", "gecko_islands", notorious, 180.0, 5.0, 1600000L);
        isle("don_krieg", "east_blue", "baratie", notorious, 200.0, 5.0, 1700000L);
        isle("arlong", "east_blue", "conomi_islands", notorious, 240.0, 6.0, 2000000L);
        isle("smoker", "east_blue", "polestar_islands", marine, 220.0, 6.0, 1000000L);
        isle("mr_5", "paradise", "cactus_island", captain, 180.0, 5.0, 1000000L);
        isle("mr_3", "paradise", "little_garden", notorious, 200.0, 5.0, 2400000L);
        // crocodile stands 9 blocks along x and 7 along z from the NPC spot of the role "cobra" on
        // Alabasta, or at the structure centre plus 12, 6 when that compat layer is present.
        story("crocodile", "paradise", StoryIsland.ALABASTA, "cobra", 9, 7, notorious, 420.0, 9.0, 81000000L);
        isle("wapol", "paradise", "drum", brute, 240.0, 6.0, 1400000L);
        isle("bellamy", "paradise", "jaya", notorious, 230.0, 6.0, 5500000L);
        isle("foxy", "paradise", "long_ring_long_land", notorious, 200.0, 5.0, 2400000L);
        isle("gecko_moria", "paradise", "thriller_bark", notorious, 360.0, 8.0, 32000000L);
        isle("humandrill_king", "paradise", "kuraigana", brute, 260.0, 7.0, 800000L);
        isle("magellan", "paradise", "nether_gateway", admiral, 400.0, 9.0, 10000000L);
        isle("onigumo", "paradise", "marineford", admiral, 340.0, 8.0, 8000000L);
        isle("caesar_clown", "new_world", "punk_hazard", notorious, 300.0, 7.0, 30000000L);
        isle("doflamingo", "new_world", "dressrosa", notorious, 460.0, 10.0, 34000000L);
        isle("vasco_shot", "new_world", "hachinosu", notorious, 340.0, 8.0, 20000000L);
        // blackbeard and vasco_shot are registered here with their own band and bounty, then moved
        // into their legendary crew by the crewify calls further down.
        isle("blackbeard", "new_world", "hachinosu", notorious, 1100.0, 15.0, 399600000L);
        isle("s_bear", "new_world", "egghead", pacifista, 380.0, 6.0, 15000000L);
        isle("nezumi", "east_blue", "fort_east", marine, 150.0, 4.0, 500000L);
        isle("redbeard", "east_blue", "skull_cove", notorious, 170.0, 4.0, 1200000L);
        isle("jonathan", "paradise", "g8_navarone", admiral, 300.0, 7.0, 6000000L);
        isle("iron_turtle", "paradise", "tortuga_haven", notorious, 250.0, 6.0, 9000000L);
        isle("vergo", "new_world", "g5_base", admiral, 400.0, 9.0, 25000000L);
        // jack's den is found only while a player stands on the zou road island; he is crewified
        // again later with the other beasts.
        road("jack", "new_world", "zou", notorious, 380.0, 8.0, 100000000L);
        // cracker takes frac 0.45 at 0 degrees on Whole Cake; legendTotto gives him an empty band
        // and 0 berries, which crewify replaces only if Legends knows a crew for him.
        legendTotto("cracker", 360.0, 8.0, 0.45, 0.0, 0);
        // The last three oni arguments are the radial shift du, the second offset dv and the
        // fallback flag; queen is the only Oni general here with fallback true, so when great Wano
        // is off he is the only one of them who still gets a den.
        oni("queen", brute, 420.0, 9.0, 132000000L, -2.0, 12.0, true);
        oni("king", notorious, 520.0, 11.0, 139000000L, -2.0, -12.0, false);
        oni("kaido", notorious, 900.0, 14.0, 461110000L, 8.0, 0.0, false);
        // holy passes ax, az to the Mary Geoise anchor's stand method; these admirals have no den
        // unless MaryGeoise.great() is true.
        holy("kizaru", admiral, 700.0, 12.0, 300000000L, -98, 0);
        holy("garp", admiral, 750.0, 13.0, 350000000L, 98, 0);
        holy("akainu", admiral, 800.0, 13.0, 400000000L, -60, -58);
        holy("sengoku", admiral, 600.0, 10.0, 300000000L, -72, -54);
        holy("fujitora", admiral, 650.0, 11.0, 280000000L, -66, 41);
        holy("aokiji", admiral, 700.0, 12.0, 300000000L, 62, 48);
        // Base offset for the legendIsle calls below: each straw hat's offset is added to the
        // starter island's boss spot, so luffy sits at spot + (-130, 110) and zoro at spot +
        // (-126, 113).
        int sx = -130;
        int sz = 110;
        // legendIsle arguments are id, island, health, damage and the x/z offset; bounty and band
        // come from crewify.
        legendIsle("luffy", "starter_east_blue", 1200.0, 16.0, sx, sz);
        legendIsle("zoro", "starter_east_blue", 800.0, 14.0, sx + 4, sz + 3);
        legendIsle("sanji", "starter_east_blue", 750.0, 13.0, sx - 4, sz + 3);
        legendIsle("jinbe", "starter_east_blue", 700.0, 12.0, sx - 8, sz + 6);
        legendIsle("robin", "starter_east_blue", 500.0, 9.0, sx + 6, sz - 1);
        legendIsle("cyborg_franky", "starter_east_blue", 520.0, 10.0, sx - 7, sz - 1);
        legendIsle("brook", "starter_east_blue", 480.0, 9.0, sx + 8, sz + 5);
        legendIsle("usopp", "starter_east_blue", 380.0, 8.0, sx - 3, sz - 5);
        legendIsle("nami", "starter_east_blue", 340.0, 7.0, sx + 3, sz - 4);
        legendIsle("chopper", "starter_east_blue", 360.0, 7.0, sx + 1, sz + 6);
        // legendRoad places each crewman on a ring about the elbaph road island at frac times its
        // radius and the given angle in degrees.
        legendRoad("shanks", "elbaph", 1300.0, 17.0, 0.3, 90.0);
        legendRoad("benn_beckman", "elbaph", 800.0, 13.0, 0.32, 96.0);
        legendRoad("lucky_roux", "elbaph", 600.0, 10.0, 0.28, 84.0);
        legendRoad("yasopp", "elbaph", 600.0, 11.0, 0.33, 88.0);
        // The hachinosu ring spaces eight crewmen 45 degrees apart from 20 to 335; frac scales a
        // nominal 160-block radius under the structure compat layer and the island's own radius
        // otherwise.
        legendRing("shiryu", "hachinosu", 800.0, 13.0, 0.5, 20.0);
        legendRing("van_augur", "hachinosu", 500.0, 10.0, 0.56, 65.0);
        legendRing("burgess", "hachinosu", 600.0, 11.0, 0.48, 110.0);
        legendRing("lafitte", "hachinosu", 480.0, 9.0, 0.56, 155.0);
        legendRing("doc_q", "hachinosu", 460.0, 8.0, 0.5, 200.0);
        legendRing("catarina_devon", "hachinosu", 520.0, 9.0, 0.56, 245.0);
        legendRing("sanjuan_wolf", "hachinosu", 900.0, 12.0, 0.62, 290.0);
        legendRing("avalo_pizarro", "hachinosu", 600.0, 10.0, 0.5, 335.0);
        // Runs after both bosses exist, so crewify finds and replaces them; if Legends has no crew
        // for an id nothing changes.
        crewify("blackbeard");
        crewify("vasco_shot");
        // big_mom passes islet -1, which sends her to a fixed offset of (-34, -14) from the island
        // centre when Totto Land is generated; the others use their islet numbers.
        legendTotto("big_mom", 1150.0, 15.0, 0.18, 200.0, -1);
        legendTotto("katakuri", 850.0, 13.0, 0.36, 60.0, 1);
        legendTotto("smoothie", 650.0, 11.0, 0.52, 120.0, 2);
        legendTotto("perospero", 520.0, 9.0, 0.52, 240.0, 3);
        legendTotto("oven", 520.0, 10.0, 0.38, 300.0, 4);
        legendTotto("daifuku", 520.0, 10.0, 0.58, 180.0, 5);
        // These three are registered with 0 berries, so the prize in onDeath is 0 unless crewify
        // swaps in a crew reward.
        oni("whos_who", notorious, 560.0, 11.0, 0L, -14.0, 0.0, false);
        oni("ulti", notorious, 480.0, 10.0, 0L, -10.0, 6.0, false);
        oni("page_one", notorious, 460.0, 9.0, 0L, -10.0, -6.0, false);
        // jack, kaido, king and queen were registered earlier, whos_who, ulti and page_one just
        // above; each crewify re-registers the id at the end of DEFS.
        for (String beast : new String[]{"kaido", "king", "queen", "jack", "whos_who", "ulti", "page_one"}) {
            crewify(beast);
        }
        // The roving rivals have no den of their own.
        for (String rover : new String[]{"kid", "law", "rival"}) {
            // The rovers' den function always returns null, so the level tick only hides their bar
            // and never spawns them here, and where reports no den; damage is 6 for "rival" and 13
            // for the other two.
            register(new Def(rover, "worst_generation", Level.f_46428_, notorious, 800.0,
                    "rival".equals(rover) ? 6.0 : 13.0, Legends.reward(rover), level -> null,
                    "roadtolaughtale.crew.worst_generation"));
        }
        // Registered last, so mihawk is the final entry of DEFS after crewify has moved him.
        legendIsle("mihawk", "kuraigana", 1000.0, 16.0, -22, 14);
    }

    private MiniBosses() {}

    // -----------------------------------------------------------------------------------------
    // Dens - anchored to actual structures from the compat mods whenever we can find them.
    // -----------------------------------------------------------------------------------------

    private static void realm(String id, String entity, double health, double damage, long berries,
            int x, int y, int z) {
        // The den is fixed; the block position is built once and returned by every call of the den
        // function.
        BlockPos pos = new BlockPos(x, y, z);
        register(new Def(id, "new_fishman_pirates", FishmanRealm.DIMENSION, entity, health, damage,
                berries, l -> pos, "roadtolaughtale.story_island.fishman_island"));
    }

    private static void sky(String id, String entity, double health, double damage, long berries,
            int u, int v, int y) {
        // The sky den function chooses its path from the sign of y on each call, so a sky plan
        // that is not ready yet only yields null until it is.
        register(new Def(id, "gods_army", SkyRealm.DIMENSION, entity, health, damage, berries,
                l -> {
                    // Negative y means the den is on the sky realm's ground at u, v; the y value
                    // itself is not used on this path.
                    if (y < 0) return SkyRealm.ground(l, u, v);
                    // With no story plan the den is null, and the level tick hides the bar and
                    // skips the boss.
                    StoryPlan plan = SkyRealm.plan(l.m_7654_());
                    return plan == null ? null : plan.world(u, y, v);
                }, "roadtolaughtale.story_island.skypiea"));
    }

    /** A boss beside an island's landmark building. */
    private static void isle(String id, String band, String island, String entity, double health,
            double damage, long berries) {
        // Same as the full overload with no extra offset.
        isle(id, band, island, entity, health, damage, berries, 0, 0);
    }

    private static void isle(String id, String band, String island, String entity, double health,
            double damage, long berries, int offX, int offZ) {
        // Islands come either from the structure compat layer or from AnimeIslands; both branches
        // end in grounded, so the den follows the real terrain.
        register(new Def(id, band, Level.f_46428_, entity, health, damage, berries, l -> {
            int x;
            int z;
            // Under the compat layer the den is the structure centre plus 12 on x and 6 on z; an
            // island the layer does not know gives null.
            if (OmpWorldCompat.isAvailable()) {
                OmpWorldCompat.Place place = OmpWorldCompat.place(island);
                if (place == null) return null;
                // Example: a place centred at (400, -200) puts the boss column at (412, -194)
                // before the offset and grounding.
                x = place.centerX() + 12;
                z = place.centerZ() + 6;
            } else {
                // Without AnimeIslands or without this island in the level the den is null.
                AnimeIslands.Island isle = AnimeIslands.exists() ? AnimeIslands.byId(l, island) : null;
                if (isle == null) return null;
                // dx, dz point from the landmark towards the island centre; the den is pushed out
                // from the landmark along this direction.
                double dx = isle.x() - isle.landmarkX();
                double dz = isle.z() - isle.landmarkZ();
                // Example: landmark at (100, 0), island centre at (130, 0), landmark reach 10: len
                // 30, out 17, so x = 117 and z stays 0.
                double len = Math.sqrt(dx * dx + dz * dz);
                // The extra 7 blocks keep the boss clear of the landmark's own footprint as
                // measured by its reach.
                int out = isle.def().landmark().reach + 7;
                // When the landmark sits within one block of the centre the direction is
                // undefined, so the den falls back to centre plus (12, 6) as in the compat branch.
                x = len < 1.0 ? isle.x() + 12
                        : isle.landmarkX() + (int) Math.round(dx / len * out);
                z = len < 1.0 ? isle.z() + 6
                        : isle.landmarkZ() + (int) Math.round(dz / len * out);
            }
            // Offsets are applied after the base spot is chosen and before grounding, so each
            // offset den gets its own ground height.
            return grounded(l, x + offX, z + offZ);
        }, "roadtolaughtale.place." + island));
    }

    /** Moves an already registered boss into his legendary crew's band, with the crew's reward. */
    private static void crewify(String id) {
        // An id with no known crew keeps its first registration unchanged.
        Legends.Crew crew = Legends.crewOf(id);
        if (crew == null) return;
        // Iterates a copy because register removes from and appends to DEFS, which would break
        // iteration over the live list.
        for (Def def : List.copyOf(DEFS)) {
            if (!def.id.equals(id)) continue;
            // Keeps dimension, entity, health, damage and the den function, but replaces band,
            // reward and place; the place becomes "roadtolaughtale.crew.<crew id>", which the
            // quest code treats as not an island.
            register(new Def(id, crew.id(), def.dimension, def.entity, def.health, def.damage,
                    Legends.reward(id), def.where, "roadtolaughtale.crew." + crew.id()));
        }
    }

    // -----------------------------------------------------------------------------------------
    // Legends and chapter-specific dens.
    // -----------------------------------------------------------------------------------------

    /** A legend beside an island's landmark, joined to his crew. */
    private static void legendIsle(String id, String island, double health, double damage,
            int dx, int dz) {
        // Registered with an empty band and 0 berries; crewify supplies both if the id belongs to
        // a crew.
        isle(id, "", island, "mineminenomi:pirate_notorious_captain", health, damage, 0L, dx, dz);
        crewify(id);
    }

    /** A ring anchored at the island's heart, at a fraction of its radius. */
    private static void legendRing(String id, String island, double health, double damage,
            double frac, double degrees) {
        // Angle is converted once when the boss is registered and captured by the den function.
        double a = Math.toRadians(degrees);
        register(new Def(id, "", Level.f_46428_, "mineminenomi:pirate_notorious_captain",
                health, damage, 0L, level -> {
            // Under the compat layer the ring radius is a fixed 160 blocks times frac.
            if (OmpWorldCompat.isAvailable()) {
                OmpWorldCompat.Place place = OmpWorldCompat.place(island);
                // Example: frac 0.5 at 20 degrees gives cos 20° × 80 ≈ 75.2 and sin 20° × 80 ≈
                // 27.4, so the den is centre + (75, 27) before grounding.
                return place == null ? null : grounded(level,
                        place.centerX() + (int) Math.round(Math.cos(a) * 160.0 * frac),
                        place.centerZ() + (int) Math.round(Math.sin(a) * 160.0 * frac));
            }
            // Without the compat layer the island must be known to AnimeIslands, or the den is
            // null.
            AnimeIslands.Island isle = AnimeIslands.exists() ? AnimeIslands.byId(level, island) : null;
            if (isle == null) return null;
            // Here the ring uses the island's own radius, so the same frac lands at a different
            // distance on a different-sized island.
            double r = isle.def().radius() * frac;
            return grounded(level,
                    isle.x() + (int) Math.round(Math.cos(a) * r),
                    isle.z() + (int) Math.round(Math.sin(a) * r));
        }, "roadtolaughtale.place." + island));
        // crewify gives this ring member his crew band, reward and crew place.
        crewify(id);
    }

    /** A legend on Whole Cake - on his own islet when Totto Land is generated. */
    private static void legendTotto(String id, double health, double damage, double frac,
            double degrees, int islet) {
        // Angle used only when Totto Land is not generated; islet placement has its own angle from
        // WholeCakeLayout.
        double a = Math.toRadians(degrees);
        register(new Def(id, "", Level.f_46428_, "mineminenomi:pirate_notorious_captain",
                health, damage, 0L, level -> {
            // The den can only be located while some player stands on the whole_cake road island;
            // the first such player found decides the island.
            for (ServerPlayer player : level.m_6907_()) {
                RoadIslandLayout.Island at = RoadIslandLayout.islandAt(level,
                        player.m_146903_(), player.m_146907_());
                // Players on other islands or at open sea are skipped; if none is on Whole Cake
                // the loop ends and the den is null.
                if (at == null || at.road() == null || !at.road().getId().equals("whole_cake"))
                    continue;
                // Without Totto Land every legend here stands on a ring of frac times the island
                // radius at his own angle.
                if (!OceanWorldgen.tottoLand()) {
                    double r = at.radius() * frac;
                    return grounded(level, at.x() + (int) Math.round(Math.cos(a) * r),
                            at.z() + (int) Math.round(Math.sin(a) * r));
                }
                // A negative islet number means the fixed spot 34 blocks towards negative x and 14
                // towards negative z from the island centre.
                if (islet < 0) return grounded(level, at.x() - 34, at.z() - 14);
                // Islet angle and radius fraction come from WholeCakeLayout, so these dens move
                // together with that layout.
                double na = WholeCakeLayout.isletAngle(islet);
                double nr = at.radius() * WholeCakeLayout.isletAt(islet);
                return grounded(level, at.x() + (int) Math.round(Math.cos(na) * nr),
                        at.z() + (int) Math.round(Math.sin(na) * nr));
            }
            // No player on Whole Cake: null, and the level tick hides the bar.
            return null;
        }, "roadtolaughtale.story.island.whole_cake"));
        // Same crewify step as the other legend helpers.
        crewify(id);
    }

    /** A ring about a road island, at a fraction of its radius. */
    private static void legendRoad(String id, String road, double health, double damage,
            double frac, double degrees) {
        // Angle captured once; the den function runs on each level tick.
        double a = Math.toRadians(degrees);
        register(new Def(id, "", Level.f_46428_, "mineminenomi:pirate_notorious_captain",
                health, damage, 0L, level -> {
            // As with Whole Cake, the den is only found while a player stands on the named road
            // island.
            for (ServerPlayer player : level.m_6907_()) {
                RoadIslandLayout.Island at = RoadIslandLayout.islandAt(level,
                        player.m_146903_(), player.m_146907_());
                // Any other road island, or none, is skipped.
                if (at == null || at.road() == null || !at.road().getId().equals(road)) continue;
                // Example: radius 200 with frac 0.3 at 90 degrees puts the den 60 blocks along
                // positive z from the centre.
                double r = at.radius() * frac;
                // Elbaph uses the heightmap surface instead of the grounded scan.
                if (road.equals("elbaph"))
                    return standing(level, at.x() + (int) Math.round(Math.cos(a) * r),
                            at.z() + (int) Math.round(Math.sin(a) * r));
                // Other road islands use the grounded scan and its heightmap fallback.
                return grounded(level, at.x() + (int) Math.round(Math.cos(a) * r),
                        at.z() + (int) Math.round(Math.sin(a) * r));
            }
            // Nobody on this road island: no den this tick.
            return null;
        }, "roadtolaughtale.story.island." + road));
        crewify(id);
    }

    /** Next to a named role's spot on a story island. */
    private static void story(String id, String band, StoryIsland island, String role, int dx,
            int dz, String entity, double health, double damage, long berries) {
        // Story dens use standing, the heightmap surface, in both branches rather than the
        // grounded scan.
        register(new Def(id, band, Level.f_46428_, entity, health, damage, berries, level -> {
            // Under the compat layer the den ignores the role and the dx/dz offset and uses the
            // structure centre plus (12, 6).
            if (OmpWorldCompat.isAvailable()) {
                OmpWorldCompat.Place place = OmpWorldCompat.place(island.getId());
                return place == null ? null : standing(level,
                        place.centerX() + 12, place.centerZ() + 6);
            }
            // Otherwise the den is the NPC spot for the role, shifted by dx, dz; an unknown spot
            // gives null.
            BlockPos spot = StoryIslandLayout.npcSpot(level, island, role);
            return spot == null ? null : standing(level, spot.m_123341_() + dx, spot.m_123343_() + dz);
        }, "roadtolaughtale.story_island." + island.getId()));
    }

    /** An Oni general on Onigashima - or on the fallback island. */
    private static void oni(String id, String entity, double health, double damage, long berries,
            double du, double dv, boolean fallback) {
        // All Oni generals share the band "new_world" until crewify moves them.
        register(new Def(id, "new_world", Level.f_46428_, entity, health, damage, berries, level -> {
            // Read on every call, so switching great Wano changes the den on the next tick.
            boolean great = OceanWorldgen.greatWano();
            // Without great Wano only a boss with the fallback flag keeps a den.
            if (!great && !fallback) return null;
            // Like the road islands, the Wano den needs a player on the wano road island to find
            // that island.
            for (ServerPlayer player : level.m_6907_()) {
                RoadIslandLayout.Island at = RoadIslandLayout.islandAt(level,
                        player.m_146903_(), player.m_146907_());
                if (at == null || at.road() == null || !at.road().getId().equals("wano")) continue;
                // Fallback spot: 45% of the radius along x and 8 blocks along z from the centre;
                // with radius 200 that is centre + (90, 8).
                if (!great) return grounded(level, at.x() + (int) (at.radius() * 0.45), at.z() + 8);
                // Great Wano: du is added to the Onigashima distance from oniAt scaled by the
                // radius, dv is passed as the second coordinate, and toWorld returns an x, z pair.
                int[] spot = RoadIslandLayout.toWorld(level.m_7328_(), at,
                        RoadIslandLayout.oniAt(at.radius()) * at.radius() + du, dv);
                return grounded(level, spot[0], spot[1]);
            }
            // No player on Wano: null.
            return null;
        }, "roadtolaughtale.story.island.wano"));
    }

    /** An admiral standing at Mary Geoise. */
    private static void holy(String id, String entity, double health, double damage,
            long berries, int ax, int az) {
        // Admirals share the band "admirals" and the place key for Mary Geoise.
        register(new Def(id, "admirals", Level.f_46428_, entity, health, damage, berries, level -> {
            // Without great Mary Geoise, or without an anchor, there is no den.
            MaryGeoise.Anchor anchor = MaryGeoise.great() ? MaryGeoise.anchor(level) : null;
            if (anchor == null) return null;
            // The anchor's stand method turns the ax, az offset into a block position, which is
            // used as is without grounding.
            BlockPos pos = anchor.stand(ax, az);
            // Only a forced lookup loads the chunk.
            if (!level.m_46805_(pos)) {
                // During the periodic tick (force false) an unloaded stand position gives null, so
                // no chunk is loaded just to check the den.
                if (!force) return null;
                // Chunk coordinates are block coordinates shifted right by 4, rounding down for
                // negatives: x = -98 gives chunk -7.
                level.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            }
            // Loaded, or loaded just now by a forced lookup.
            return pos;
        }, "roadtolaughtale.place.mary_geoise"));
    }

    /** A boss on a road island, part way out from its centre. */
    private static void road(String id, String band, String road, String entity, double health,
            double damage, long berries) {
        // A boss on a road island that has no custom placement.
        register(new Def(id, band, Level.f_46428_, entity, health, damage, berries, level -> {
            for (ServerPlayer player : level.m_6907_()) {
                RoadIslandLayout.Island at = RoadIslandLayout.islandAt(level,
                        player.m_146903_(), player.m_146907_());
                if (at == null || at.road() == null || !at.road().getId().equals(road)) continue;
                // Same 45%-of-radius, +8 blocks spot as the Oni fallback, then grounded.
                return grounded(level, at.x() + (int) (at.radius() * 0.45), at.z() + 8);
            }
            // No player on this road island: null.
            return null;
        }, "roadtolaughtale.story.island." + road));
    }

    /** Where a boss's den is, loading chunks as needed; null when it cannot be found. */
    @Nullable
    public static GlobalPos where(MinecraftServer server, String id) {
        // Linear scan; only the first matching definition is used.
        for (Def def : DEFS) {
            if (!def.id.equals(id)) continue;
            // A dimension absent from this server gives null.
            ServerLevel level = server.m_129880_(def.dimension);
            if (level == null) return null;
            // Load the chunks around the sky's centre first.
            if (def.dimension.equals(SkyRealm.DIMENSION)) {
                // The sky centre may be unknown, in which case the lookup runs without preloading.
                int[] sky = SkyRealm.center();
                if (sky != null) {
                    // Loads a 15 × 15 square of chunks around the sky centre, 7 in each direction,
                    // so the plan or ground lookup has terrain to read.
                    for (int ox = -7; ox <= 7; ox++)
                        for (int oz = -7; oz <= 7; oz++)
                            level.m_6325_((sky[0] >> 4) + ox, (sky[1] >> 4) + oz);
                }
            }
            // The flag lets holy, grounded and standing load chunks during this call.
            force = true;  // lets the lookup load unloaded chunks
            BlockPos pos;
            // try/finally guarantees the flag is cleared even if the den function throws, so the
            // periodic tick never inherits a forced state.
            try {
                pos = def.where.apply(level);
            } finally {
                force = false;
            }
            // The position is paired with the boss's dimension.
            return pos == null ? null : GlobalPos.m_122643_(def.dimension, pos);
        }
        // Unknown id.
        return null;
    }

    /** The lowest spot above sea level with solid footing and five clear, dry blocks above it. */
    @Nullable
    private static BlockPos grounded(ServerLevel level, int x, int z) {
        // The chunk check uses y 0; only the column matters.
        if (!level.m_46805_(new BlockPos(x, 0, z))) {
            // Only a forced lookup loads the chunk.
            if (!force) return null;
            // Forced lookups load the chunk and continue the scan.
            level.m_6325_(x >> 4, z >> 4);
        }
        // The scan starts at the level's sea level and goes up at most 69 blocks.
        int sea = level.m_5736_();
        BlockPos.MutableBlockPos feet = new BlockPos.MutableBlockPos();
        // Labelled so the inner clearance loop can move on to the next y as soon as any block
        // fails.
        makeLand:
        for (int y = sea; y < sea + 70; y++) {
            // feet is reused for every probe to avoid allocating a position per block.
            feet.m_122178_(x, y - 1, z);
            BlockState below = level.m_8055_(feet);
            // The block under the feet must give footing; one that fails this shape test sends the
            // scan one block higher.
            if (below.m_60812_(level, feet).m_83281_()) continue;
            // Blocks of this tag never count as ground.
            if (below.m_204336_(BlockTags.f_13035_)) continue;
            // Five blocks from y to y + 4 must all pass: an empty shape test for clear space and
            // an empty fluid state for dry.
            for (int a = 0; a < 5; a++) {
                feet.m_122178_(x, y + a, z);
                BlockState body = level.m_8055_(feet);
                // Any solid block in the five continues at the next y, so the first passing y is
                // the lowest.
                if (!body.m_60812_(level, feet).m_83281_()) continue makeLand;
                // A fluid in the space, such as water over a sunken ledge, also rejects this y.
                if (!level.m_6425_(feet).m_76178_()) continue makeLand;
            }
            // Example: sea level 62 with sand at 63 and air from 64 upward: y = 63 fails on its
            // air footing, y = 64 passes and is returned.
            return new BlockPos(x, y, z);
        }
        // Nothing qualified within 70 blocks above sea level, so the heightmap surface at x, z is
        // used instead.
        return standing(level, x, z);
    }

    /** The heightmap surface at x/z; only a forced lookup loads the chunk. */
    @Nullable
    private static BlockPos standing(ServerLevel level, int x, int z) {
        // Same chunk rule as grounded: null when not forced, otherwise loaded.
        if (!level.m_46805_(new BlockPos(x, 0, z))) {
            if (!force) return null;
            level.m_6325_(x >> 4, z >> 4);
        }
        // The heightmap ignores leaves, so a boss at a forest den stands on the ground rather than
        // the canopy.
        return new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z),
                z);
    }

    // -----------------------------------------------------------------------------------------
    // Registry
    // -----------------------------------------------------------------------------------------

    /** Register a mini-boss, replacing any previous one with the same id. */
    public static void register(Def def) {
        // Removing first keeps ids unique; a replacement goes to the end of DEFS.
        DEFS.removeIf(known -> known.id.equals(def.id));
        // Appended last, which also places it last among its band in listings.
        DEFS.add(def);
    }

    /** All mini-bosses. */
    public static List<Def> all() {
        // An unmodifiable snapshot, so callers cannot change DEFS and later registrations do not
        // show up in it.
        return List.copyOf(DEFS);
    }

    /** One mini-boss by id. */
    @Nullable
    public static Def byId(String id) {
        // Linear scan; the first match wins, and ids are unique because register removes
        // duplicates.
        for (Def def : DEFS) {
            if (def.id.equals(id)) return def;
        }
        return null;
    }

    public static Component name(Def def) {
        // The display name is a translation key built from the id, so every boss needs a
        // "roadtolaughtale.boss.<id>" entry.
        return Component.m_237115_("roadtolaughtale.boss." + def.id);
    }

    /** The boss's name, with his devil fruit when he has one. */
    public static Component label(Def def) {
        // BaseModFruits.name returns null for a boss without a fruit; then only the plain name is
        // used.
        Component fruit = BaseModFruits.name(def.id);
        return fruit == null ? name(def)
                : Component.m_237110_("roadtolaughtale.wanted.fruit", name(def), fruit);
    }

    public static boolean defeated(ServerPlayer player, Def def) {
        // Reads PlayerPersisted, then the kills compound, then the boolean for the id; missing
        // compounds read as empty and a missing boolean as false, so an unknown boss counts as not
        // defeated.
        return player.getPersistentData()
                .m_128469_("PlayerPersisted")
                .m_128469_(TAG_KILLS)
                .m_128471_(def.id);
    }

    public static List<String> bands() {
        // Collects distinct bands in first-seen DEFS order; contains keeps each band once.
        ArrayList<String> bands = new ArrayList<>();
        // The sort that follows is stable, so bands sharing a rank, such as all rank-4 crews, keep
        // this registration order.
        for (Def def : DEFS) {
            if (!bands.contains(def.band)) bands.add(def.band);
        }
        // Known bands in story order, every other band after them.
        bands.sort(Comparator.comparingInt(band -> switch (band) {
            // Ranks: east_blue 0, paradise 1, gods_army 2, new_fishman_pirates 3, any other band
            // 4.
            case "east_blue" -> 0;
            case "paradise" -> 1;
            case "new_fishman_pirates" -> 3;
            case "gods_army" -> 2;
            default -> 4;
        }));
        // A new list on each call.
        return bands;
    }

    // -----------------------------------------------------------------------------------------
    // Driving the boss - rage, signature moves and choreography.
    // -----------------------------------------------------------------------------------------

    public static void actAs(ServerLevel level, String id, LivingEntity boss) {
        // Drives a boss by id from outside the level tick: form shift, one-time rage and moves,
        // without the bar or leash that bar adds.
        Def def = byId(id);
        if (def == null) return;
        // Shape-shifting captains advance their forms first.
        if (boss instanceof CaptainEntity shifter) {
            // Forms advance before the rage check so a shift in progress blocks it.
            Forms.tick(level, shifter);
        }
        // Example: max health 320 triggers rage at 160 or below, unless forms are shifting or the
        // flag is already set.
        if (!Forms.shifting(boss)
                && boss.m_21223_() <= boss.m_21233_() * 0.5F
                && !boss.getPersistentData().m_128471_(TAG_RAGE)) {
            // Flag first, so later calls on this entity skip the burst.
            boss.getPersistentData().m_128379_(TAG_RAGE, true);
            // One effect for 12000 ticks at amplifier 0, ambient and without visible particles;
            // bar's rage adds a second effect, a sound and chat lines that this path leaves out.
            boss.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 12000, 0, true, false));
            // A man burning out throws a flash of his will before he charges.
            ScreenFx.haki(level,
                    boss.m_20182_().m_82520_(0, 1.0, 0), 14.0f, def.health >= 300.0, boss);
            // Some legends also unleash conqueror's haki.
            if (Legends.has(def.id, 4)) BossMoves.conqueror(level, boss);
        }
        // Moves run on every call, raging or not.
        power(level, def, boss);
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Only the end phase on a server level does any work.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        // Banquet fireworks run every 12 ticks while someone is being celebrated.
        if (level.m_46467_() % 12L == 5L && !BANQUETS.isEmpty()) banquet(level);
        // Den checks run once every 40 ticks, at times 11, 51, 91 and so on; banquet fireworks
        // above use their own 12-tick rhythm.
        if (level.m_46467_() % 40L != 11L) return;
        // With the game rule off, existing bosses keep bars and moves, but no new boss or crewman
        // is spawned.
        boolean enabled = RTLGameRules.bool(level, RTLGameRules.MINI_BOSSES, true);
        // Data comes from the server's storage, not this level's, so every dimension reads and
        // writes the same record.
        Data data = Data.get(level);
        // DEFS is not changed during this loop; spawning and crew code never register.
        for (Def def : DEFS) {
            // Bosses of other dimensions wait for their own level's tick.
            if (!def.dimension.equals(level.m_46472_())) continue;
            // force is false here, so dens in unloaded chunks come back null instead of loading
            // them.
            BlockPos pos = def.where.apply(level);
            // Any of the three tests failing takes down the bar; the boss entity, if any, is left
            // alone.
            if (pos == null || !level.m_46805_(pos) || !level.m_143340_(pos)) {
                hide(def);
                continue;
            }
            // The UUID is looked up in this level; a boss in another dimension or an unloaded
            // chunk is not found.
            Entity known = data.uuid(def.id) == null ? null : level.m_8791_(data.uuid(def.id));
            // Missing or dead: hide the bar, then try to reclaim or respawn.
            if (!(known instanceof LivingEntity boss) || !boss.m_6084_()) {
                // Done before the reclaim so a stale bar does not linger until the next bar call.
                hide(def);
                // Reclaim a clone if the identity record was lost but our tag survived.
                List<Mob> same = level.m_6443_(
                        Mob.class, new AABB(pos).m_82400_(46.0),
                        e -> e.m_6084_() && def.id.equals(e.getPersistentData().m_128461_(TAG))
                                && !e.getPersistentData().m_128441_("RoadToLaughTaleExpedition")
                                && !e.getPersistentData().m_128441_("RoadToLaughTaleRival"));
                // Expedition and rival copies share the TAG but are excluded in the filter above,
                // so only a den boss is adopted.
                if (!same.isEmpty()) {
                    // The first match becomes the recorded boss; the 0 defeat time clears any
                    // pending respawn wait.
                    data.set(def.id, same.get(0).m_20148_(), 0L);
                    // Extra copies past the first are discarded, so one den never keeps two
                    // bosses.
                    for (int i = 1; i < same.size(); i++) same.get(i).m_146870_();
                    continue;
                }
                // Near the world spawn a boss waits until an experienced player comes by.
                boolean near = false, hasExperiencedPlayer = false;
                // Spawn-area rule: bosses within 400 blocks of world spawn in the overworld wait
                // for a non-beginner.
                BlockPos spawnPos = level.m_220360_();
                // Squared distance under 160000 means within 400 blocks; other dimensions never
                // count as near spawn.
                boolean nearWorldSpawn = Level.f_46428_.equals(level.m_46472_())
                        && pos.m_123331_(spawnPos) < 160000.0;
                // near and hasExperiencedPlayer are worked out across all non-spectators in the
                // level.
                for (ServerPlayer player : level.m_6907_()) {
                    // 3136 is 56 squared, the WAKE distance, so a player within 56 blocks of the
                    // den wakes it.
                    if (!player.m_5833_() && player.m_20238_(Vec3.m_82512_(pos)) < 3136.0) {
                        near = true;
                        // isBeginner returns false for creative players, so they also count as
                        // experienced here.
                        if (!isBeginner(player)) hasExperiencedPlayer = true;
                    }
                }
                // The rule is in minutes; 1200 ticks per minute, so the default 30 gives a wait of
                // 36000 ticks.
                long wait = RTLGameRules.intValue(level, RTLGameRules.MINI_BOSS_RESPAWN, 30) * 1200L;
                // A boss never defeated has a recorded time of 0, which the test below treats as
                // ready.
                long since = level.m_46467_() - data.defeated(def.id);
                // Spawns when never defeated, when the clock is behind the record (since
                // negative), or when the wait has passed: defeated at 100000 and now 130000 gives
                // 30000, below 36000, so he waits.
                if (enabled && near && (!nearWorldSpawn || hasExperiencedPlayer)
                        && (data.defeated(def.id) <= 0L || since < 0L || since >= wait)) {
                    // spawn returns null for an unknown or non-mob entity type; nothing is
                    // recorded then, and the next 40-tick pass tries again.
                    Mob spawned = spawn(level, def, pos);
                    // Recording the UUID with time 0 also clears the defeat stamp, so the next
                    // death starts a fresh wait.
                    if (spawned != null) data.set(def.id, spawned.m_20148_(), 0L);
                }
                continue;
            }
            // A neutral captain with no target is treated as off duty.
            if (boss instanceof CaptainEntity quiet
                && quiet.mood() == CaptainEntity.NEUTRAL && quiet.m_5448_() == null) {
                // A calm captain shows no bar and is only kept near his post.
                hide(def);
                // 1296 is 36 squared; an off-duty captain more than 36 blocks from his den is
                // moved back to its centre.
                if (boss.m_20238_(Vec3.m_82512_(pos)) > 1296.0) {
                    // Teleported to the block centre at the den's y.
                    boss.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
                }
                continue;
            }
            // bar also runs form shifts, rage, moves and the leash.
            bar(level, def, boss, pos);
            // Legends with a fighting kit keep no crew, unless they captain it.
            Legends.Legend member = Legends.of(def.id);
            // crewOf gives the legendary crew, or null for bosses outside one.
            Legends.Crew side = Legends.crewOf(def.id);
            // Crew grunts gather for ordinary bosses, for legends without a fighting kit and for a
            // crew's captain, and only while the game rule is on.
            if (enabled && (member == null || member.kit() == null
                    || (side != null && def.id.equals(side.captain())))) {
                // crew itself checks player proximity and the live count before spawning anyone.
                crew(level, def, boss, pos);
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Spawning and the bond with the world
    // -----------------------------------------------------------------------------------------

    /** A fresh character: small bounty, little doriki and a short play time. */
    @Nullable
    public static boolean isBeginner(ServerPlayer player) {
        // Creative and spectator players are never beginners.
        if (player.m_7500_() || player.m_5833_()) return false;
        // Bounty comes from Career, in berries.
        long bounty = Career.bounty(player);
        // Starts at zero so a missing or failing stats capability leaves doriki at zero.
        double doriki = 0.0;
        // LinkageError is caught too, so a missing or mismatched stats library counts as zero
        // doriki instead of crashing the tick.
        try {
            doriki = EntityStatsCapability.get(player)
                    .map(IEntityStats::getDoriki).orElse(0.0);
        } catch (Exception | LinkageError ignored) {
            // Without the stats capability, doriki counts as zero.
        }
        // All three must hold: bounty under 100000, doriki under 200 and f_19797_ under 30000,
        // which is 25 minutes at 20 ticks a second.
        return bounty < 100000L && doriki < 200.0
                && player.f_19797_ < 30000;
    }

    @Nullable
    private static Mob spawn(ServerLevel level, Def def, BlockPos pos) {
        // A boss with a captain variant spawns as this mod's captain entity; others use
        // def.entity.
        CaptainEntity.Variant body = CaptainEntity.Variant.byId(def.id);
        // RoadToLaughTale.id builds this mod's resource location for "captain".
        ResourceLocation key = body != null
                ? RoadToLaughTale.id("captain") : ResourceLocation.m_135820_(def.entity);
        // A malformed id string leaves key null.
        EntityType<?> type = key == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(key);
        // containsKey is checked as well, so an unregistered key yields null instead of whatever
        // getValue hands back.
        if (type == null || !ForgeRegistries.ENTITY_TYPES.containsKey(key)) return null;
        Entity entity;
        // Entity creation can throw for entities that need more context; that boss is then skipped
        // this pass.
        try {
            entity = type.m_20615_(level);
        } catch (RuntimeException e) {
            // Logged at debug only, since the tick retries every 40 ticks.
            RoadToLaughTale.LOGGER.debug("Mini-boss {} impossible a creer.", def.id, e);
            return null;
        }
        // Only mobs can take goals, a home and attributes; anything else is discarded before it
        // enters the world.
        if (!(entity instanceof Mob mob)) {
            if (entity != null) entity.m_146870_();
            return null;
        }
        // Placed at the block centre with a random yaw.
        mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360.0F, 0.0F);
        // Captain setup runs before the spawn finalization below.
        if (body != null && mob instanceof CaptainEntity captain) {
            // The variant decides the captain's look and behaviour for this id.
            captain.setVariant(body);
            // A member of a peaceful crew spawns calm.
            Legends.Crew side = Legends.crewOf(def.id);
            // Members of a peaceful crew start neutral, which the level tick treats as off duty.
            if (side != null && side.peaceful()) captain.setMood(CaptainEntity.NEUTRAL);
            // The second argument is true when the entity id mentions marine or pacifista.
            BaseModFactions.enlist(captain,
                    def.entity.contains("marine") || def.entity.contains("pacifista"));
        }
        // Finalization is best-effort; a failure is logged and the boss still spawns with the
        // attributes set below.
        try {
            // The local difficulty at the den is passed, with EVENT as the spawn reason.
            mob.m_6518_(level, level.m_6436_(pos),
                    MobSpawnType.EVENT, null, null);
        } catch (RuntimeException e) {
            RoadToLaughTale.LOGGER.debug("finalizeSpawn a echoue pour le mini-boss {}.", def.id, e);
        }
        // Attributes are set after finalization so they override any values it rolled.
        AttributeInstance health = mob.m_21051_(Attributes.f_22276_);
        // A mob without this attribute keeps its default health.
        if (health != null) {
            // Health scales with the mini-boss health game rule, in percent.
            double scaled = Math.max(10.0, def.health
                    * RTLGameRules.intValue(level, RTLGameRules.MINI_BOSS_HEALTH, 100) / 100.0);
            // Example: 320 health with the rule at 50 gives 160; the result is never below 10.
            health.m_22100_(scaled);
            // Current health is set to the new maximum so he starts full.
            mob.m_21153_((float) scaled);
        }
        // Example: a base attack of 3 plus def.damage 8 gives 11.
        AttributeInstance attack = mob.m_21051_(Attributes.f_22281_);
        // The boss's damage is added on top of the base attack.
        if (attack != null) attack.m_22100_(attack.m_22115_() + def.damage);
        // A null attribute is skipped in each of these steps.
        AttributeInstance knockback = mob.m_21051_(Attributes.f_22278_);
        // The knockback attribute's base is fixed at 0.6 for every boss.
        if (knockback != null) knockback.m_22100_(0.6);
        // Red bold copy of the translated name.
        mob.m_6593_(name(def).m_6881_().m_130944_(
                ChatFormatting.RED, ChatFormatting.BOLD));
        mob.m_20340_(true);
        mob.m_21530_();
        // LEASH keeps him within 22 blocks of home for pathing; the 36-block teleport in the tick
        // handles larger drift.
        mob.m_21446_(pos, LEASH);
        // The TAG value is the id, which onDeath, the reclaim search and other code read back.
        mob.getPersistentData().m_128359_(TAG, def.id);
        // Added to the world only after all setup.
        level.m_47205_(mob);
        // A peaceful crew arrives quietly - only its captain is announced, with a card.
        Legends.Crew calm = Legends.crewOf(def.id);
        // Peaceful crews skip smoke, sound, cards for members, chat and quest hints.
        if (calm != null && calm.peaceful()) {
            // Only the captain is announced, to players within 72 blocks (5184 is 72 squared).
            if (def.id.equals(calm.captain())) {
                for (ServerPlayer near : level.m_6907_()) {
                    if (near.m_20238_(Vec3.m_82512_(pos)) < 5184.0) {
                        ScreenFx.card(near, calm.name(),
                                Component.m_237110_(
                                        "roadtolaughtale.legend.crew_here", name(def)),
                                0xF2C14E, 110);
                    }
                }
            }
            // Peaceful spawns end here.
            return mob;
        }
        // A hostile arrival: smoke, a roar and an impact.
        level.m_8767_(ParticleTypes.f_123755_, pos.m_123341_() + 0.5, pos.m_123342_() + 1.0,
                pos.m_123343_() + 0.5, 30, 0.4, 0.8, 0.4, 0.02);
        // Roar plays at the den for everyone in hearing range.
        level.m_5594_(null, pos, SoundEvents.f_12363_, SoundSource.HOSTILE, 1.6F, 0.7F);
        // Screen impact at the den centre.
        ScreenFx.impact(level, Vec3.m_82512_(pos), 10.0f, 0.6f);
        // A bigger entrance for bosses with 500 health or more.
        BossMoves.entrance(level, Vec3.m_82512_(pos), def.health >= 500.0);
        // Players within 72 blocks get the wanted card, every time the boss spawns.
        for (ServerPlayer near : level.m_6907_()) {
            if (near.m_20238_(Vec3.m_82512_(pos)) < 5184.0) {
                // The fruit, if any, follows the bounty line.
                Component fruit = BaseModFruits.name(def.id);
                // A bounty of 0 selects the unknown-bounty chat line below.
                long wanted = Legends.bounty(def);
                // The card line starts empty so the fruit can be appended after the bounty text.
                MutableComponent line = Component.m_237119_()
                        .m_7220_(Legends.bountyLine(def));
                // The separator goes in only when a fruit exists.
                if (fruit != null) line.m_130946_(" \u00b7 ").m_7220_(fruit);
                // The card shows even when the chat line below is skipped.
                ScreenFx.card(near, name(def), line, 0xE8443A, 110);
                // The chat announcement comes at most once per ANNOUNCE_EVERY per player and boss.
                String said = near.m_20148_() + ":" + def.id;
                // Key per player and boss, so each player has a separate timer.
                Long last = ANNOUNCED.get(said);
                // Math.abs also treats a clock that went backwards by less than 18000 ticks as
                // recent.
                if (last != null && Math.abs(level.m_46467_() - last) < ANNOUNCE_EVERY) continue;
                // Stamped before sending, so a second spawn in the same window stays silent.
                ANNOUNCED.put(said, level.m_46467_());
                // Known bounty: name and berries; otherwise the unknown variant with just the
                // name.
                near.m_213846_((wanted > 0
                                ? Component.m_237110_("roadtolaughtale.boss.appears", name(def),
                                        Legends.berries(wanted))
                                : Component.m_237110_("roadtolaughtale.boss.appears.unknown", name(def)))
                        .m_130940_(ChatFormatting.RED));
                // hakiLine is null for bosses without a haki note.
                Component haki = Legends.hakiLine(def.id);
                // The haki line rides the same announcement cooldown as the appearance line.
                if (haki != null) {
                    near.m_213846_(haki.m_6881_()
                            .m_130940_(ChatFormatting.DARK_PURPLE));
                }
                // Until the island is freed, point the player at its quest.
                if (!def.place.startsWith("roadtolaughtale.crew.")
                        && !freed(near, placeId(def))) {
                    // Skipped for crew places, which have no island quest, and for islands this
                    // player already freed.
                    near.m_213846_(
                            Component.m_237110_("roadtolaughtale.quest.island.goal",
                                    Component.m_237115_(def.place), name(def))
                            .m_130940_(ChatFormatting.YELLOW));
                }
            }
        }
        // The hostile arrival returns the same mob as the peaceful path.
        return mob;
    }

    private static void bar(ServerLevel level, Def def, LivingEntity boss, BlockPos pos) {
        // The bar is built with the boss name on first use for this id and reused until hide
        // removes it.
        ServerBossEvent bar = BARS.computeIfAbsent(def.id, id -> new ServerBossEvent(name(def),
                BossEvent.BossBarColor.RED,
                BossEvent.BossBarOverlay.NOTCHED_10));
        // Clamped to 0 through 1 since health can briefly exceed max or go below zero.
        bar.m_142711_(Math.max(0.0f, Math.min(1.0f, boss.m_21223_() / boss.m_21233_())));
        // Players in the level are added or removed each 40-tick pass.
        for (ServerPlayer player : level.m_6907_()) {
            // Within 40 blocks (1600 is 40 squared) sees the bar; farther players are removed.
            if (player.m_20280_(boss) < 1600.0) {
                bar.m_6543_(player);
            } else {
                bar.m_6539_(player);
            }
        }
        // Copies the player list because removing during iteration would modify it; players now in
        // another level lose the bar.
        for (ServerPlayer shown : List.copyOf(bar.m_8324_())) {
            if (shown.m_9236_() != level) bar.m_6539_(shown);
        }
        // Shape-shifting captains advance their forms.
        if (boss instanceof CaptainEntity shifter) {
            // Forms advance here for bosses driven by the tick.
            Forms.tick(level, shifter);
        }
        // Half health - he drops the playful front and fights for real, once.
        if (!Forms.shifting(boss)
                && boss.m_21223_() <= boss.m_21233_() * 0.5F
                && !boss.getPersistentData().m_128471_(TAG_RAGE)) {
            // Flag set first so the burst happens once per entity.
            boss.getPersistentData().m_128379_(TAG_RAGE, true);
            // Two effects of 12000 ticks, amplifier 0, ambient and hidden; actAs grants only the
            // first.
            boss.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 12000, 0, true, false));
            boss.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 12000, 0, true, false));
            // A burst of haki marks the rage.
            ScreenFx.haki(level,
                    boss.m_20182_().m_82520_(0, 1.0, 0), 14.0f, def.health >= 300.0, boss);
            // Some legends also unleash conqueror's haki.
            if (Legends.has(def.id, 4)) BossMoves.conqueror(level, boss);
            // A rage sound at the boss.
            level.m_5594_(null, boss.m_20183_(), SoundEvents.f_11894_,
                    SoundSource.HOSTILE, 1.2F, 1.3F);
            for (ServerPlayer player : level.m_6907_()) {
                // Chat line to players within 48 blocks.
                if (player.m_20280_(boss) < 48.0 * 48.0) {
                    player.m_213846_(Component.m_237110_("roadtolaughtale.boss.rage",
                            name(def)).m_130944_(ChatFormatting.DARK_RED,
                                    ChatFormatting.ITALIC));
                }
            }
        }
        // Moves run after the bar and rage, so the first raging beat already uses the rage
        // numbers.
        power(level, def, boss);
        // Same 36-block leash as for calm captains, applied while fighting too.
        if (boss.m_20238_(Vec3.m_82512_(pos)) > 1296.0) {
            boss.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        }
    }

    private static void hide(Def def) {
        // Removing from the map means the next bar call builds a new bar with an empty player
        // list.
        ServerBossEvent bar = BARS.remove(def.id);
        // m_7706_ runs on the removed bar before it is dropped.
        if (bar != null) bar.m_7706_();
    }

    /**
     * Give a boss his signature moves on a rhythm - readable enough to dodge, frequent enough to
     * be felt. Bloodied bosses hit harder.
     */
    private static void power(ServerLevel level, Def def, LivingEntity boss) {
        // Only a mob has a target to attack.
        if (!(boss instanceof Mob mob)) return;
        LivingEntity target = mob.m_5448_();
        // No living target, no move.
        if (target == null || !target.m_6084_()) return;
        // Targets beyond 32 blocks are ignored, so bosses do not snipe across the map.
        if (target.m_20280_(boss) > 32.0 * 32.0) return;
        // beat counts 40-tick steps; from the tick each pass gets the next beat, e.g. time 12051
        // gives beat 301.
        long beat = level.m_46467_() / 40L;
        // Read once so every branch this beat agrees on rage.
        boolean rage = boss.getPersistentData().m_128471_(TAG_RAGE);
        // Legends with a fighting kit use it instead of the moves below.
        Legends.Legend legend = Legends.of(def.id);
        // A fighting kit replaces every case below.
        if (legend != null && legend.kit() != null) {
            // kit runs the signature technique and the kit attack.
            kit(level, def, mob, target, beat, rage, legend);
            return;
        }
        // A signature art speaks first on its own beat.
        if (!BossMoves.busy(boss) && beat % 8L == 5L
                && Techniques.perform(level, mob, target, def.id, rage)) return;
        // Each case gates on beat modulo a period, so a move lands every third or fourth pass;
        // unlisted ids fall to default.
        switch (def.id) {
            case "eneru" -> {
                // Sparks around him, lightning on the target.
                level.m_8767_(ParticleTypes.f_175830_, boss.m_20185_(), boss.m_20186_() + 1.2,
                        boss.m_20189_(), 40, 0.7, 1.0, 0.7, 0.25);
                // Every third beat a bolt and damage from the lightning damage source: 6, or 9 in
                // rage.
                if (beat % 3L == 0L) {
                    gesture(boss);
                    bolt(level, target.m_20182_());
                    // The bolt itself is visual only; this line deals the damage.
                    target.m_6469_(level.m_269111_().m_269548_(), rage ? 9.0F : 6.0F);
                }
                // On raging beats divisible by 5 five extra bolts land; beats divisible by 15 get
                // both strikes.
                if (rage && beat % 5L == 0L) {
                    for (int i = 0; i < 5; i++) {
                        // Random angle around the target.
                        double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
                        // Random distance of 2 to 7 blocks.
                        double r = 2.0 + level.f_46441_.m_188500_() * 5.0;
                        bolt(level, target.m_20182_().m_82520_(Math.cos(a) * r, 0.0, Math.sin(a) * r));
                    }
                    ScreenFx.haki(level, target.m_20182_(), 10.0f, false, boss);
                    target.m_6469_(level.m_269111_().m_269548_(), 8.0F);
                }
            }
            case "hody_jones" -> {
                // Hody strikes every fourth beat.
                if (beat % 4L != 0L) return;
                gesture(boss);
                // A water wave crashes on the target.
                level.m_8767_(ParticleTypes.f_123769_, target.m_20185_(), target.m_20186_() + 1.0,
                        target.m_20189_(), 120, 0.6, 1.0, 0.6, 0.5);
                level.m_8767_(ParticleTypes.f_123772_, target.m_20185_(), target.m_20186_() + 1.0,
                        target.m_20189_(), 40, 0.6, 1.0, 0.6, 0.1);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_11917_,
                        SoundSource.HOSTILE, 1.5F, 0.6F);
                // 5 damage, 8 in rage, from the boss's mob attack source, then a 1.1 shove.
                target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 8.0F : 5.0F);
                // shove adds a fixed upward 0.45 to the horizontal push.
                shove(boss, target, 1.1);
            }
            case "arlong" -> {
                if (beat % 4L != 0L) return;
                gesture(boss);
                // A rushing water strike.
                level.m_8767_(ParticleTypes.f_123769_, target.m_20185_(), target.m_20186_() + 1.0,
                        target.m_20189_(), 90, 0.5, 0.9, 0.5, 0.4);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_11917_,
                        SoundSource.HOSTILE, 1.4F, 0.7F);
                target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 8.0F : 5.0F);
                shove(boss, target, 1.2);
            }
            case "buggy" -> {
                // Buggy every third beat.
                if (beat % 3L != 0L) return;
                gesture(boss);
                // A line of particles from him to the target, then a sharp hit.
                Vec3 from = boss.m_20182_().m_82520_(0, 1.4, 0), to = target.m_20182_().m_82520_(0, 1.0, 0);
                // Ten points from 10% to 100% of the way, so particles form a line to the target.
                for (int i = 1; i <= 10; i++) {
                    // Linear interpolation between the two points.
                    Vec3 p = from.m_165921_(to, i / 10.0);
                    level.m_8767_(ParticleTypes.f_123797_, p.f_82479_, p.f_82480_, p.f_82481_, 3, 0.05, 0.05, 0.05, 0.0);
                }
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_12317_,
                        SoundSource.HOSTILE, 1.2F, 0.8F);
                target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 7.0F : 4.0F);
            }
            // Doflamingo every third beat.
            case "doflamingo" -> {
                if (beat % 3L != 0L) return;
                gesture(boss);
                // Strings fall about the target and tangle.
                Vec3 center = target.m_20182_();
                // Six columns of particles at random points within 3 blocks, 5 blocks above the
                // target.
                for (int i = 0; i < 6; i++) {
                    double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
                    double r = level.f_46441_.m_188500_() * 3.0;
                    level.m_8767_(ParticleTypes.f_123810_,
                            center.f_82479_ + Math.cos(a) * r, center.f_82480_ + 5.0, center.f_82481_ + Math.sin(a) * r,
                            12, 0.0, 2.5, 0.0, 0.0);
                }
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_12517_,
                        SoundSource.HOSTILE, 1.0F, 1.6F);
                // Damage, then a 60-tick effect at amplifier 1, or 3 in rage.
                target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 10.0F : 7.0F);
                // Amplifiers start at 0, so 3 is level IV.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60,
                        rage ? 3 : 1));
            }
            case "gecko_moria" -> {
                if (beat % 4L != 0L) return;
                gesture(boss);
                // A shadow slam that lifts the target.
                level.m_8767_(ParticleTypes.f_123755_, target.m_20185_(), target.m_20186_() + 1.0,
                        target.m_20189_(), 60, 1.2, 1.0, 1.2, 0.02);
                level.m_8767_(ParticleTypes.f_123765_, target.m_20185_(), target.m_20186_() + 1.5,
                        target.m_20189_(), 30, 0.8, 0.8, 0.8, 0.05);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_11735_,
                        SoundSource.HOSTILE, 1.5F, 0.6F);
                target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 9.0F : 6.0F);
                target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 80, 0));
            }
            // Magellan every third beat: magic-source damage and a stronger, longer effect in
            // rage.
            case "magellan" -> {
                if (beat % 3L != 0L) return;
                gesture(boss);
                // Poison hangs over the target.
                level.m_8767_(ParticleTypes.f_123799_, target.m_20185_(), target.m_20186_() + 0.8,
                        target.m_20189_(), 80, 1.0, 0.6, 1.0, 0.03);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_11896_,
                        SoundSource.HOSTILE, 0.8F, 0.6F);
                target.m_6469_(level.m_269111_().m_269425_(), rage ? 7.0F : 4.0F);
                // Duration 100 or 160 ticks, amplifier 1 or 2.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, rage ? 160 : 100,
                        rage ? 2 : 1));
            }
            case "caesar_clown" -> {
                if (beat % 4L != 0L) return;
                gesture(boss);
                // A burst of gas around the target.
                level.m_8767_(ParticleTypes.f_123813_, target.m_20185_(), target.m_20186_() + 1.0,
                        target.m_20189_(), 4, 1.2, 0.6, 1.2, 0.0);
                level.m_8767_(ParticleTypes.f_123777_, target.m_20185_(), target.m_20186_() + 0.5,
                        target.m_20189_(), 30, 1.5, 0.6, 1.5, 0.02);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_11913_,
                        SoundSource.HOSTILE, 1.0F, 1.2F);
                target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 9.0F : 6.0F);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 60, 0));
                shove(boss, target, 0.8);
            }
            // Crocodile every third beat.
            case "crocodile" -> {
                if (beat % 3L != 0L) return;
                gesture(boss);
                // A line of sand rakes at the target.
                BlockParticleOption sand =
                        new BlockParticleOption(
                                ParticleTypes.f_123814_, Blocks.f_49992_.m_49966_());
                // ray draws sand from the boss to the target before the burst on the target.
                ray(level, boss, target, sand);
                level.m_8767_(sand, target.m_20185_(), target.m_20186_() + 1.2, target.m_20189_(),
                        160, 1.4, 1.4, 1.4, 0.0);
                level.m_8767_(ParticleTypes.f_123796_, target.m_20185_(), target.m_20186_() + 0.4,
                        target.m_20189_(), 30, 1.2, 0.3, 1.2, 0.08);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_12331_,
                        SoundSource.HOSTILE, 2.0F, 0.5F);
                target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 10.0F : 7.0F);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19612_,
                        rage ? 200 : 100, 2));
                // Rage adds a 60-tick effect and a 1.3 shove on top of the normal hit.
                if (rage) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 60, 0));
                    shove(boss, target, 1.3);
                }
            }
            // Kaido has two independent strikes that can land on the same pass.
            case "kaido" -> {
                // Every third beat: 11 or 15 damage, 4 or 8 seconds of fire, and a 1.2 shove.
                if (beat % 3L == 0L) {
                    gesture(boss);
                    ray(level, boss, target, ParticleTypes.f_123744_);
                    ray(level, boss, target, ParticleTypes.f_123755_);
                    level.m_8767_(ParticleTypes.f_123813_, target.m_20185_(), target.m_20186_() + 1.0,
                            target.m_20189_(), 6, 1.4, 0.8, 1.4, 0.0);
                    level.m_5594_(null, boss.m_20183_(), SoundEvents.f_11896_,
                            SoundSource.HOSTILE, 2.0F, 0.5F);
                    target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 15.0F : 11.0F);
                    // The argument is in seconds.
                    target.m_20254_(rage ? 8 : 4);
                    shove(boss, target, 1.2);
                }
                // On raging beats where beat modulo 4 is 2: a bolt, haki, impact and 14 lightning
                // damage with a 2.2 shove; beat 6 gets both strikes.
                if (rage && beat % 4L == 2L) {
                    gesture(boss);
                    bolt(level, target.m_20182_());
                    ScreenFx.haki(level,
                            target.m_20182_(), 16.0f, true, boss);
                    ScreenFx.impact(level,
                            target.m_20182_(), 14f, 1.0f);
                    target.m_6469_(level.m_269111_().m_269548_(), 14.0F);
                    shove(boss, target, 2.2);
                }
            }
            // Three bosses share a beam case; kizaru adds Yasakani first.
            case "s_bear", "queen", "kizaru" -> {
                // Kizaru opens with Yasakani and never cuts it short.
                if ("kizaru".equals(def.id)) {
                    // Every fourth beat kizaru runs Yasakani and returns.
                    if (beat % 4L == 0L) { BossMoves.yasakani(level, mob, target, rage); return; }
                    // While a move is running kizaru skips the beam so it is not interrupted.
                    if (BossMoves.busy(boss)) return;
                }
                // Everyone in this case beams every third beat; for kizaru beats 0 and 12 of each
                // 12 already went to Yasakani.
                if (beat % 3L != 0L) return;
                gesture(boss);
                // A beam and a hit.
                ray(level, boss, target, ParticleTypes.f_123810_);
                level.m_8767_(ParticleTypes.f_123813_, target.m_20185_(), target.m_20186_() + 1.0,
                        target.m_20189_(), 3, 0.6, 0.4, 0.6, 0.0);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_11913_,
                        SoundSource.HOSTILE, 1.0F, 1.4F);
                target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 10.0F : 7.0F);
                shove(boss, target, 0.8);
            }
            // Blackbeard's quake takes every fourth beat.
            case "blackbeard" -> {
                // Dark quake on its beat; otherwise a dark shockwave.
                if (beat % 4L == 0L) { BossMoves.darkQuake(level, mob, target, rage); return; }
                // No shockwave while the quake is still running.
                if (BossMoves.busy(boss)) return;
                // Shockwave only on odd beats, so it never shares a beat with the quake.
                if (beat % 2L != 1L) return;
                gesture(boss);
                ray(level, boss, target, ParticleTypes.f_123765_);
                level.m_8767_(ParticleTypes.f_123755_, target.m_20185_(), target.m_20186_() + 1.0,
                        target.m_20189_(), 60, 1.0, 1.0, 1.0, 0.02);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_12558_,
                        SoundSource.HOSTILE, 1.2F, 0.5F);
                target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 16.0F : 12.0F);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 1));
            }
            // Dai Funka needs the target within 26 blocks on its beat; farther targets fall
            // through to the fist.
            case "akainu" -> {
                // Dai Funka up close; otherwise a fist of magma, and an eruption when enraged.
                if (beat % 4L == 0L && target.m_20280_(boss) < 26.0 * 26.0) {
                    BossMoves.daiFunka(level, mob, target, rage); return;
                }
                // Busy bosses skip the fist and the eruption.
                if (BossMoves.busy(boss)) return;
                // Every third beat: 11 or 15 damage, 5 or 10 seconds of fire and a 1.2 shove.
                if (beat % 3L == 0L) {
                    gesture(boss);
                    ray(level, boss, target, ParticleTypes.f_123744_);
                    ray(level, boss, target, ParticleTypes.f_123756_);
                    level.m_8767_(ParticleTypes.f_123756_, target.m_20185_(), target.m_20186_() + 1.0,
                            target.m_20189_(), 40, 1.0, 0.8, 1.0, 0.0);
                    level.m_5594_(null, target.m_20183_(), SoundEvents.f_12031_,
                            SoundSource.HOSTILE, 1.6F, 0.5F);
                    target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 15.0F : 11.0F);
                    target.m_20254_(rage ? 10 : 5);
                    shove(boss, target, 1.2);
                }
                // Raging eruption on beats where beat modulo 4 is 2; beat 6 gets both the fist and
                // the eruption.
                if (rage && beat % 4L == 2L) {
                    gesture(boss);
                    level.m_8767_(ParticleTypes.f_123812_, target.m_20185_(), target.m_20186_() + 1.0,
                            target.m_20189_(), 2, 1.5, 0.5, 1.5, 0.0);
                    level.m_8767_(ParticleTypes.f_123801_, target.m_20185_(), target.m_20186_() + 8.0,
                            target.m_20189_(), 120, 2.5, 3.0, 2.5, 0.0);
                    level.m_5594_(null, target.m_20183_(), SoundEvents.f_11913_,
                            SoundSource.HOSTILE, 1.6F, 0.6F);
                    ScreenFx.impact(level, target.m_20182_(), 14.0f, 1.0f);
                    target.m_6469_(level.m_269111_().m_269333_(boss), 13.0F);
                }
            }
            // Ice Age only within 16 blocks on its beat.
            case "aokiji" -> {
                // Ice Age up close; otherwise a freezing lance.
                if (beat % 4L == 0L && target.m_20280_(boss) < 16.0 * 16.0) {
                    BossMoves.iceAge(level, mob, target, rage); return;
                }
                // No lance while a move is running.
                if (BossMoves.busy(boss)) return;
                if (beat % 3L != 0L) return;
                gesture(boss);
                ray(level, boss, target, ParticleTypes.f_175821_);
                level.m_8767_(ParticleTypes.f_175821_, target.m_20185_(), target.m_20186_() + 1.0,
                        target.m_20189_(), 100, 1.2, 1.2, 1.2, 0.02);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_11983_,
                        SoundSource.HOSTILE, 1.4F, 0.6F);
                // Freeze-source damage: 9, or 13 in rage.
                target.m_6469_(level.m_269111_().m_269109_(), rage ? 13.0F : 9.0F);
                // The freeze counter is raised to at least 220 ticks, or 320 in rage, and never
                // lowered.
                target.m_146917_(Math.max(target.m_146888_(), rage ? 320 : 220));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                        rage ? 100 : 60, rage ? 3 : 2));
            }
            // Meteor takes every fourth beat regardless of distance.
            case "fujitora" -> {
                // Meteor on its beat; otherwise gravity pins the target down.
                if (beat % 4L == 0L) { BossMoves.meteor(level, mob, target, rage); return; }
                // No gravity strike while the meteor is still running.
                if (BossMoves.busy(boss)) return;
                if (beat % 3L == 0L) {
                    gesture(boss);
                    level.m_8767_(ParticleTypes.f_123789_, target.m_20185_(), target.m_20186_() + 1.5,
                            target.m_20189_(), 80, 1.0, 1.5, 1.0, 0.0);
                    level.m_5594_(null, target.m_20183_(), SoundEvents.f_11668_,
                            SoundSource.HOSTILE, 1.0F, 0.5F);
                    target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 12.0F : 9.0F);
                    // Horizontal speed drops to a fifth and vertical speed is set to -1.2,
                    // slamming the target down.
                    target.m_20334_(target.m_20184_().f_82479_ * 0.2, -1.2,
                            target.m_20184_().f_82481_ * 0.2);
                    // f_19864_ is set after the velocity change, as in shove and the leaps.
                    target.f_19864_ = true;
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 3));
                }
                // Raging beats where beat modulo 5 is 2 add a column and a 14-damage blast.
                if (rage && beat % 5L == 2L) {
                    gesture(boss);
                    // A column of particles above the target, then a blast.
                    for (int i = 2; i <= 14; i += 2) {
                        level.m_8767_(ParticleTypes.f_123744_, target.m_20185_(), target.m_20186_() + i,
                                target.m_20189_(), 20, 0.8, 0.8, 0.8, 0.01);
                    }
                    level.m_8767_(ParticleTypes.f_123812_, target.m_20185_(), target.m_20186_() + 1.0,
                            target.m_20189_(), 2, 1.0, 0.5, 1.0, 0.0);
                    level.m_5594_(null, target.m_20183_(), SoundEvents.f_11913_,
                            SoundSource.HOSTILE, 1.8F, 0.5F);
                    ScreenFx.impact(level,
                            target.m_20182_(), 16.0f, 1.0f);
                    target.m_6469_(level.m_269111_().m_269333_(boss), 14.0F);
                    shove(boss, target, 1.8);
                }
            }
            // Garp and Sengoku share timing; only the close move differs.
            case "garp", "sengoku" -> {
                // Garp's Galaxy Impact and Sengoku's Buddha wave up close.
                if (beat % 4L == 0L && target.m_20280_(boss) < 24.0 * 24.0) {
                    // Within 24 blocks on its beat: Galaxy Impact for garp, Buddha wave for
                    // sengoku.
                    if ("garp".equals(def.id)) BossMoves.galaxyImpact(level, mob, target, rage);
                    else BossMoves.buddhaWave(level, mob, target, rage);
                    return;
                }
                // No ranged blow while the close move is running.
                if (BossMoves.busy(boss)) return;
                if (beat % 3L != 0L) return;
                gesture(boss);
                ray(level, boss, target, ParticleTypes.f_123796_);
                level.m_8767_(ParticleTypes.f_123813_, target.m_20185_(), target.m_20186_() + 1.0,
                        target.m_20189_(), 4, 0.8, 0.5, 0.8, 0.0);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_11913_,
                        SoundSource.HOSTILE, 1.2F, 0.8F);
                ScreenFx.impact(level,
                        target.m_20182_(), 12.0f, 0.8f);
                target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 14.0F : 10.0F);
                // Rage raises the shove from 1.6 to 2.4.
                shove(boss, target, rage ? 2.4 : 1.6);
            }
            case "smoker" -> {
                if (beat % 4L != 0L) return;
                gesture(boss);
                // Smoke wraps the target.
                ray(level, boss, target, ParticleTypes.f_123796_);
                level.m_8767_(ParticleTypes.f_123796_, target.m_20185_(), target.m_20186_() + 1.0,
                        target.m_20189_(), 80, 1.0, 1.0, 1.0, 0.02);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_11937_,
                        SoundSource.HOSTILE, 1.2F, 0.6F);
                target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 8.0F : 5.0F);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0));
            }
            // Kuro moves behind the target.
            case "kuro" -> {
                // Every fourth beat.
                if (beat % 4L != 0L) return;
                // Slip behind the target and strike.
                Vec3 look = target.m_20154_();
                // The target's look is flattened to the horizontal plane.
                Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
                // Looking straight up or down gives no horizontal direction, so "behind" is the
                // target's own position.
                Vec3 behind = flat.m_82556_() < 1.0e-4
                        ? target.m_20182_() : target.m_20182_().m_82546_(flat.m_82541_().m_82490_(1.6));
                // The block position under the landing point.
                BlockPos feet = BlockPos.m_274446_(behind);
                level.m_8767_(ParticleTypes.f_123759_, boss.m_20185_(), boss.m_20186_() + 1.0,
                        boss.m_20189_(), 20, 0.3, 0.8, 0.3, 0.02);
                // He moves only if both the landing block and the one above pass the empty-shape
                // test, so he is never put inside a wall.
                if (level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                        && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()) {
                    // The strike below lands whether or not he moved.
                    boss.m_6021_(behind.f_82479_, behind.f_82480_, behind.f_82481_);
                }
                level.m_8767_(ParticleTypes.f_123766_, target.m_20185_(), target.m_20186_() + 1.0,
                        target.m_20189_(), 6, 0.6, 0.5, 0.6, 0.0);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_12317_,
                        SoundSource.HOSTILE, 1.3F, 1.4F);
                target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 9.0F : 6.0F);
            }
            // mr_3 and foxy share the slowing hit with different particles.
            case "mr_3", "foxy" -> {
                if (beat % 4L != 0L) return;
                gesture(boss);
                // A slowing hit.
                ray(level, boss, target,
                        def.id.equals("foxy") ? ParticleTypes.f_175827_ : ParticleTypes.f_175821_);
                level.m_8767_(def.id.equals("foxy") ? ParticleTypes.f_175827_ : ParticleTypes.f_123790_,
                        target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 60, 0.5, 0.9, 0.5, 0.02);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_11967_,
                        SoundSource.HOSTILE, 1.4F, 0.6F);
                // 4 damage, 6 in rage, then 80 or 120 ticks of an amplifier-3 effect.
                target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 6.0F : 4.0F);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                        rage ? 120 : 80, 3));
            }
            // Explosive blow every fourth beat.
            case "mr_5", "satori", "don_krieg" -> {
                if (beat % 4L != 0L) return;
                gesture(boss);
                // An explosive ranged blow.
                ray(level, boss, target, ParticleTypes.f_123762_);
                level.m_8767_(ParticleTypes.f_123813_, target.m_20185_(), target.m_20186_() + 1.0,
                        target.m_20189_(), 4, 0.9, 0.5, 0.9, 0.0);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_11913_,
                        SoundSource.HOSTILE, 1.0F, 1.0F);
                target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 9.0F : 6.0F);
                shove(boss, target, 1.0);
                // Only don_krieg in rage adds an 80-tick effect.
                if (def.id.equals("don_krieg") && rage) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 1));
                }
            }
            // Wapol's bite.
            case "wapol" -> {
                // Every fourth beat.
                if (beat % 4L != 0L) return;
                // A bite up close that heals him.
                if (target.m_20280_(boss) < 6.0 * 6.0) {
                    // Only within 6 blocks; a farther target means no action this beat.
                    gesture(boss);
                    level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + 1.0,
                            target.m_20189_(), 30, 0.4, 0.6, 0.4, 0.2);
                    level.m_5594_(null, boss.m_20183_(), SoundEvents.f_11912_,
                            SoundSource.HOSTILE, 1.6F, 0.6F);
                    target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 9.0F : 6.0F);
                    // Heals him by 8, or 14 in rage, on each bite that lands.
                    boss.m_5634_(rage ? 14.0F : 8.0F);
                }
            }
            // A leap on one beat and a landing blow on the next.
            case "bellamy", "gedatsu" -> {
                // Leap every fourth beat.
                if (beat % 4L == 0L) {
                    // He leaps toward the target.
                    Vec3 to = target.m_20182_().m_82546_(boss.m_20182_());
                    // Horizontal reach is 22% of the horizontal distance, capped at 1.6: a target
                    // 5 blocks away gives 1.1.
                    double reach = Math.min(1.6, Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_) * 0.22);
                    // Flattened so the leap is aimed horizontally.
                    Vec3 flat = new Vec3(to.f_82479_, 0, to.f_82481_);
                    // A target straight above or below gives zero direction and no horizontal
                    // leap.
                    Vec3 dir = flat.m_82556_() < 1.0e-4 ? Vec3.f_82478_ : flat.m_82541_();
                    // Upward speed is a fixed 0.6.
                    boss.m_20334_(dir.f_82479_ * reach, 0.6, dir.f_82481_ * reach);
                    // f_19864_ is set after the velocity change.
                    boss.f_19864_ = true;
                    level.m_8767_(ParticleTypes.f_123796_, boss.m_20185_(), boss.m_20186_() + 0.2,
                            boss.m_20189_(), 20, 0.4, 0.1, 0.4, 0.05);
                    level.m_5594_(null, boss.m_20183_(), SoundEvents.f_12387_,
                            SoundSource.HOSTILE, 1.6F, 0.7F);
                    // The leap beat does nothing else.
                    return;
                } else if (beat % 4L == 1L && target.m_20280_(boss) < 5.0 * 5.0) {
                    // The landing blow.
                    ScreenFx.impact(level,
                            boss.m_20182_(), 6.0f, 0.5f);
                    // The next beat: 7 or 10 damage and a 1.8 shove if the target is within 5
                    // blocks.
                    target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 10.0F : 7.0F);
                    shove(boss, target, 1.8);
                }
            }
            // Burning strike every third beat.
            case "shura", "vasco_shot", "king" -> {
                if (beat % 3L != 0L) return;
                gesture(boss);
                // A burning strike that sets the target alight.
                ray(level, boss, target, ParticleTypes.f_123744_);
                level.m_8767_(ParticleTypes.f_123756_, target.m_20185_(), target.m_20186_() + 1.0,
                        target.m_20189_(), 10, 0.4, 0.4, 0.4, 0.0);
                level.m_5594_(null, boss.m_20183_(), SoundEvents.f_11705_,
                        SoundSource.HOSTILE, 1.2F, 0.8F);
                target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 8.0F : 5.0F);
                // Fire for 3 seconds, 6 in rage.
                target.m_20254_(rage ? 6 : 3);
            }
            // Close blow shared by eight bosses.
            case "ohm", "onigumo", "hyouzou", "humandrill_king", "cracker", "vergo",
                    "higuma", "redbeard" -> {
                // Every third beat.
                if (beat % 3L != 0L) return;
                // Only within 12 blocks.
                if (target.m_20280_(boss) >= 12.0 * 12.0) return;
                gesture(boss);
                // A close-range blow, harder from the stronger bosses.
                ray(level, boss, target, ParticleTypes.f_123797_);
                level.m_8767_(ParticleTypes.f_123766_, target.m_20185_(), target.m_20186_() + 1.0,
                        target.m_20189_(), 5, 0.7, 0.5, 0.7, 0.0);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_12317_,
                        SoundSource.HOSTILE, 1.4F, 0.8F);
                // 5 or 8 damage, plus 2 for bosses with 300 health or more: ohm (230) deals 5,
                // onigumo (340) deals 7.
                target.m_6469_(level.m_269111_().m_269333_(boss),
                        (rage ? 8.0F : 5.0F) + (def.health >= 300.0 ? 2.0F : 0.0F));
                // hyouzou adds an effect; vergo and cracker a haki burst and shove; the rest only
                // the blow.
                if (def.id.equals("hyouzou")) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 1));
                } else if (def.id.equals("vergo") || def.id.equals("cracker")) {
                    // A shrug of haki - thrown back rather than disabled.
                    ScreenFx.haki(level,
                            target.m_20182_(), 8.0f, false, boss);
                    shove(boss, target, 1.2);
                }
            }
            // A ranged shot every third beat.
            case "vander_decken" -> {
                if (beat % 3L != 0L) return;
                gesture(boss);
                // A ranged shot.
                ray(level, boss, target, ParticleTypes.f_123808_);
                level.m_5594_(null, boss.m_20183_(), SoundEvents.f_12520_,
                        SoundSource.HOSTILE, 1.4F, 0.8F);
                target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 8.0F : 5.0F);
            }
            // loki is handled here, but only reached if a definition with that id is registered.
            case "loki" -> {
                if (beat % 4L != 0L) return;
                gesture(boss);
                // Lightning as the showpiece.
                bolt(level, target.m_20182_());
                ScreenFx.impact(level,
                        target.m_20182_(), 10f, 0.7f);
                target.m_6469_(level.m_269111_().m_269548_(), rage ? 12.0F : 8.0F);
                shove(boss, target, 1.2);
            }
            // Ground slam shared by four bosses.
            case "jack", "morgan", "dosun", "iron_turtle" -> {
                // A ground slam that throws the target.
                if (beat % 4L != 0L) return;
                // Only within 9 blocks.
                if (target.m_20280_(boss) >= 9.0 * 9.0) return;
                gesture(boss);
                ScreenFx.impact(level, boss.m_20182_(), 10f, 0.8f);
                level.m_8767_(ParticleTypes.f_123813_, boss.m_20185_(), boss.m_20186_() + 0.2,
                        boss.m_20189_(), 6, 2.5, 0.1, 2.5, 0.0);
                level.m_8767_(ParticleTypes.f_123777_, boss.m_20185_(), boss.m_20186_() + 0.2,
                        boss.m_20189_(), 20, 2.5, 0.1, 2.5, 0.02);
                level.m_5594_(null, boss.m_20183_(), SoundEvents.f_11913_,
                        SoundSource.HOSTILE, 1.0F, 0.5F);
                // Same +2 bonus for 300 health or more; jack (380) deals 8, or 11 in rage.
                target.m_6469_(level.m_269111_().m_269333_(boss),
                        (rage ? 9.0F : 6.0F) + (def.health >= 300.0 ? 2.0F : 0.0F));
                shove(boss, target, 1.5);
            }
            // Every boss not named above.
            default -> {
                // A weak stomp every sixth beat.
                if (beat % 6L != 0L) return;
                // Only within 6 blocks.
                if (target.m_20280_(boss) >= 6.0 * 6.0) return;
                gesture(boss);
                ScreenFx.impact(level, boss.m_20182_(), 6f, 0.5f);
                level.m_8767_(ParticleTypes.f_123813_, boss.m_20185_(), boss.m_20186_() + 0.2,
                        boss.m_20189_(), 3, 1.5, 0.1, 1.5, 0.0);
                level.m_5594_(null, boss.m_20183_(), SoundEvents.f_11913_,
                        SoundSource.HOSTILE, 0.8F, 0.7F);
                target.m_6469_(level.m_269111_().m_269333_(boss), rage ? 6.0F : 4.0F);
                shove(boss, target, 0.9);
            }
        }
    }

    /**
     * A legend's fighting kit: his signature technique on its beat, otherwise an attack of his
     * kit, harder on a rage turn.
     */
    private static void kit(ServerLevel level, Def def, Mob boss,
            LivingEntity target, long beat, boolean rage, Legends.Legend legend) {
        // Nothing while a running move owns the boss.
        if (BossMoves.busy(boss)) return;
        // Distance in blocks from the squared distance.
        double reach = Math.sqrt(target.m_20280_(boss));
        // Kit damage is the boss's own damage figure times a multiplier per attack.
        float hit = (float) def.damage;
        // Line of sight gates most kit attacks and both technique triggers.
        boolean sees = boss.m_142582_(target);
        // A rage turn trades the signature for his hardest real hit.
        boolean great = rage && beat % 6L == 3L && sees;
        // The signature technique is tried on a great beat or on beat modulo 10 equal to 5, each
        // requiring sight.
        if (great || (beat % 10L == 5L && sees)) {
            // A technique that ran ends this beat.
            if (Techniques.perform(level, boss, target, def.id, rage)) return;
            // A failed technique on a great beat announces the legend's move name and continues
            // into the great kit attack below.
            if (great && !legend.move().isEmpty()) {
                BossMoves.announce(level, boss, legend.move(), 0xE8443A);
            }
        }
        // All kit attacks except STORM use the mob attack source.
        DamageSource blow = level.m_269111_().m_269333_(boss);
        // Target position captured once for particles and strikes.
        Vec3 at = target.m_20182_();

        // An unlisted kit does nothing.
        switch (legend.kit()) {
            // Sword slash every third beat or on great, with sight, within 26 blocks.
            case SLASH -> {
                // Example: damage 16 gives 14.4 normally and 27.2 on great (1.7).
                if ((beat % 3L == 0L || great) && sees && reach < 26.0) {
                    gesture(boss);
                    ray(level, boss, target,
                            "brook".equals(def.id) ? ParticleTypes.f_175821_
                                    : ParticleTypes.f_123808_);
                    level.m_8767_(ParticleTypes.f_123766_, at.f_82479_, at.f_82480_ + 1, at.f_82481_,
                            great ? 8 : 3, 0.9, 0.5, 0.9, 0.0);
                    level.m_5594_(null, target.m_20183_(), SoundEvents.f_12317_,
                            SoundSource.HOSTILE, 1.6F, great ? 0.5F : 0.9F);
                    // Multiplier 0.9 normally, 1.7 on great.
                    target.m_6469_(blow, hit * (great ? 1.7F : 0.9F));
                    shove(boss, target, great ? 2.2 : 1.0);
                    if ("brook".equals(def.id)) {
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2));
                    }
                    if (great) ScreenFx.impact(level,
                            at, 16.0f, 1.0f);
                }
                // Every eighth beat, at beat modulo 8 equal to 5, shiryu gives himself a 60-tick
                // hidden effect, independent of the slash.
                if ("shiryu".equals(def.id) && beat % 8L == 5L) {
                    boss.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 60, 0,
                            true, false));
                    level.m_8767_(ParticleTypes.f_123796_, boss.m_20185_(), boss.m_20186_() + 1,
                            boss.m_20189_(), 20, 0.4, 0.8, 0.4, 0.02);
                }
            }
            // Close fighter.
            case PUNCH -> {
                // Needs the third beat or great, and sight.
                if ((beat % 3L != 0L && !great) || !sees) return;
                if (reach >= 22.0) return;   // they have to come close - that is the fight
                gesture(boss);
                ray(level, boss, target,
                        "jinbe".equals(def.id) ? ParticleTypes.f_123769_ : ParticleTypes.f_123796_);
                level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_ + 1, at.f_82481_,
                        great ? 6 : 2, 0.6, 0.4, 0.6, 0.0);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_11913_,
                        SoundSource.HOSTILE, great ? 1.8F : 1.0F, great ? 0.5F : 0.9F);
                // Full damage normally, 1.8 times on great, with a large shove of 1.7 or 2.8.
                target.m_6469_(blow, hit * (great ? 1.8F : 1.0F));
                shove(boss, target, great ? 2.8 : 1.7);
                ScreenFx.impact(level,
                        at, great ? 18.0f : 10.0f, great ? 1.0f : 0.6f);
            }
            // Marksman.
            case SHOT -> {
                // Every other beat or great, with sight, within 44 blocks, the widest kit range.
                if (((beat % 2L == 0L) || great) && sees && reach < 44.0) {
                    gesture(boss);
                    // Three rays on great, but the damage below is dealt once.
                    int shots = great ? 3 : 1;
                    for (int i = 0; i < shots; i++) {
                        ray(level, boss, target, ParticleTypes.f_123797_);
                    }
                    level.m_5594_(null, boss.m_20183_(), SoundEvents.f_11913_,
                            SoundSource.HOSTILE, 0.9F, 1.8F);
                    // 0.8 times damage normally, 1.6 on great.
                    target.m_6469_(blow, hit * (great ? 1.6F : 0.8F));
                    if (great) {
                        level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_ + 1, at.f_82481_,
                                4, 0.5, 0.4, 0.5, 0.0);
                    }
                }
                // Van Augur teleports away from a target that gets too close.
                if ("van_augur".equals(def.id) && reach < 5.0 && beat % 2L == 1L) {
                    // Direction from the target to him, flattened.
                    Vec3 away = boss.m_20182_().m_82546_(at);
                    Vec3 flat = new Vec3(away.f_82479_, 0, away.f_82481_);
                    // If they stand on the same spot he goes along positive x.
                    Vec3 dir = flat.m_82556_() < 1.0e-4
                            ? new Vec3(1.0, 0, 0) : flat.m_82541_();
                    level.m_8767_(ParticleTypes.f_123760_, boss.m_20185_(), boss.m_20186_() + 1,
                            boss.m_20189_(), 30, 0.3, 0.8, 0.3, 0.2);
                    // The move target is 10 blocks farther along that direction, at his current
                    // height.
                    boss.m_20984_(boss.m_20185_() + dir.f_82479_ * 10.0, boss.m_20186_(),
                            boss.m_20189_() + dir.f_82481_ * 10.0, true);
                }
            }
            // Lightning kit: no sight needed.
            case STORM -> {
                // Third beat or great, within 30 blocks.
                if ((beat % 3L != 0L && !great) || reach >= 30.0) return;
                gesture(boss);
                bolt(level, at);
                // Lightning-source damage: 0.9 times normally, 1.5 on great.
                target.m_6469_(level.m_269111_().m_269548_(), hit * (great ? 1.5F : 0.9F));
                if (great) {
                    // Great adds four bolts within 5 blocks each way and 4 seconds of fire.
                    for (int i = 0; i < 4; i++) {
                        bolt(level, at.m_82520_((level.f_46441_.m_188500_() - 0.5) * 10.0, 0,
                                (level.f_46441_.m_188500_() - 0.5) * 10.0));
                    }
                    target.m_20254_(4);
                    ScreenFx.impact(level, at, 18f, 1f);
                }
            }
            // Flame kit.
            case FLAME -> {
                // Third beat or great, with sight, within 20 blocks.
                if ((beat % 3L != 0L && !great) || !sees || reach >= 20.0) return;
                gesture(boss);
                ray(level, boss, target, ParticleTypes.f_123744_);
                if (great) {
                    // A column of flame over the target.
                    for (int up = 0; up <= 8; up += 2) {
                        level.m_8767_(ParticleTypes.f_123744_, at.f_82479_, at.f_82480_ + up, at.f_82481_,
                                24, 0.7, 0.7, 0.7, 0.02);
                    }
                    ScreenFx.impact(level, at, 14f, 0.9f);
                }
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_11705_,
                        SoundSource.HOSTILE, 1.6F, 0.7F);
                // 0.9 or 1.6 times damage, then 4 or 8 seconds of fire.
                target.m_6469_(blow, hit * (great ? 1.6F : 0.9F));
                // Fire is set after the damage.
                target.m_20254_(great ? 8 : 4);
                shove(boss, target, great ? 2.0 : 1.2);
            }
            // Binding kit.
            case BIND -> {
                // Fourth beat or great, within 22 blocks; no sight needed.
                if ((beat % 4L != 0L && !great) || reach >= 22.0) return;
                gesture(boss);
                // The grip's look depends on who binds.
                ParticleOptions grip =
                        "robin".equals(def.id) ? ParticleTypes.f_276452_
                        : "law".equals(def.id) ? ParticleTypes.f_175830_
                        : ParticleTypes.f_123754_;
                // 30 particles, 60 on great.
                level.m_8767_(grip, at.f_82479_, at.f_82480_ + 1, at.f_82481_, great ? 60 : 30, 0.6, 0.9, 0.6, 0.02);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_11967_,
                        SoundSource.HOSTILE, 1.6F, 0.6F);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                        great ? 100 : 60, 4));
                // lafitte adds the second effect on every bind, the others only on great.
                if (great || "lafitte".equals(def.id)) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
                }
                if ("lafitte".equals(def.id)) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0));
                }
                // Damage comes last and is the lightest kit hit: 0.7, or 1.4 on great.
                target.m_6469_(blow, hit * (great ? 1.4F : 0.7F));
            }
            // Quake kit.
            case STOMP -> {
                // Range is 11 blocks, 16 on great.
                if ((beat % 4L != 0L && !great)
                        || reach >= (great ? 16.0 : 11.0)) return;
                gesture(boss);
                // The quake is the attack - the target is tossed up.
                ScreenFx.impact(level, boss.m_20182_(),
                        great ? 20f : 12f, great ? 1f : 0.8f);
                level.m_8767_(ParticleTypes.f_123813_, boss.m_20185_(), boss.m_20186_() + 0.2,
                        boss.m_20189_(), great ? 14 : 8, 3.5, 0.1, 3.5, 0.0);
                level.m_8767_(ParticleTypes.f_123777_, boss.m_20185_(), boss.m_20186_() + 0.2,
                        boss.m_20189_(), 30, 3.5, 0.1, 3.5, 0.02);
                level.m_5594_(null, boss.m_20183_(), SoundEvents.f_11913_,
                        SoundSource.HOSTILE, 1.8F, 0.4F);
                // Full damage, 1.6 on great.
                target.m_6469_(blow, hit * (great ? 1.6F : 1.0F));
                // An upward push of 0.6, 0.9 on great, before the horizontal shove.
                target.m_5997_(0, great ? 0.9 : 0.6, 0);
                shove(boss, target, 1.4);
            }
            // Leap-and-bite kit.
            case BEAST -> {
                // He leaps in from range, then strikes up close.
                if (beat % 3L == 0L && reach > 5.0 && reach < 24.0 && boss.m_20096_()) {
                    // Leap needs the third beat, a distance between 5 and 24 blocks and the boss
                    // on the ground.
                    Vec3 to = at.m_82546_(boss.m_20182_());
                    Vec3 flat = new Vec3(to.f_82479_, 0, to.f_82481_);
                    Vec3 dir = flat.m_82556_() < 1.0e-4 ? Vec3.f_82478_ : flat.m_82541_();
                    // 20% of the distance capped at 1.8: 8 blocks gives 1.6.
                    double jump = Math.min(1.8, reach * 0.2);
                    // Upward 0.6, like the bellamy leap.
                    boss.m_20334_(dir.f_82479_ * jump, 0.6, dir.f_82481_ * jump);
                    boss.f_19864_ = true;
                    level.m_8767_(ParticleTypes.f_123796_, boss.m_20185_(), boss.m_20186_() + 0.2,
                            boss.m_20189_(), 20, 0.4, 0.1, 0.4, 0.05);
                    return;
                }
                // The bite needs beat modulo 3 equal to 1, the beat after a leap, or great, and
                // the target within 6 blocks.
                if ((beat % 3L != 1L && !great) || reach > 6.0) return;
                gesture(boss);
                level.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_ + 1, at.f_82481_,
                        16, 0.4, 0.5, 0.4, 0.3);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_12357_,
                        SoundSource.HOSTILE, 1.4F, 0.8F);
                // 1.1 times damage, 1.7 on great.
                target.m_6469_(blow, hit * (great ? 1.7F : 1.1F));
                shove(boss, target, great ? 2.4 : 1.6);
                if (great) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 60, 0));
                }
            }
            // Poison kit.
            case POISON -> {
                // Third beat or great, within 20 blocks; no sight needed.
                if ((beat % 3L != 0L && !great) || reach >= 20.0) return;
                gesture(boss);
                // A cloud, not a ray.
                level.m_8767_(ParticleTypes.f_123763_, at.f_82479_, at.f_82480_ + 1, at.f_82481_,
                        great ? 60 : 30, 1.2, 0.8, 1.2, 0.01);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_12553_,
                        SoundSource.HOSTILE, 1.6F, 0.6F);
                // The cloud works through effects; only a great beat deals direct damage.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19614_,
                        great ? 160 : 100, 1));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 0));
                // Great adds two more effects and one plain hit of the boss's damage.
                if (great) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 160, 0));
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 200, 1));
                    // Multiplier 1.
                    target.m_6469_(blow, hit);
                }
            }
            // Beam kit.
            case BEAM -> {
                // Fourth beat or great, with sight, within 32 blocks.
                if ((beat % 4L != 0L && !great)
                        || !sees || reach >= 32.0) return;
                gesture(boss);
                ray(level, boss, target, ParticleTypes.f_123810_);
                ray(level, boss, target, ParticleTypes.f_175830_);
                level.m_8767_(ParticleTypes.f_123812_, at.f_82479_, at.f_82480_ + 1, at.f_82481_,
                        great ? 2 : 1, 0.8, 0.4, 0.8, 0.0);
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_11913_,
                        SoundSource.HOSTILE, 2.0F, 0.7F);
                // The heaviest kit multipliers: 1.4, and 2.1 on great.
                target.m_6469_(blow, hit * (great ? 2.1F : 1.4F));
                shove(boss, target, great ? 2.6 : 1.6);
                ScreenFx.impact(level, at,
                        great ? 20f : 14f, 1f);
            }
            // Unknown kits do nothing.
            default -> { }
        }
    }

    /** The boss's casting animation and basic technique effects. */
    private static void gesture(LivingEntity boss) {
        // Only captains play the special animation.
        if (boss instanceof CaptainEntity captain) captain.special();
        // cast and basic run only when no move is already running.
        if (boss.m_9236_() instanceof ServerLevel level && !BossMoves.busy(boss)) {
            BossMoves.cast(level, boss);
            Techniques.basic(level, boss);
        }
    }

    /**
     * The signature looks like itself - energy travelling between the two across the gap,
     * instead of one colour puffing on the target.
     */
    private static void ray(ServerLevel level, LivingEntity boss, LivingEntity target,
            ParticleOptions particle) {
        // The beam starts at three quarters of the boss's height.
        Vec3 from = boss.m_20182_().m_82520_(0, boss.m_20206_() * 0.75, 0);
        // It ends at 60% of the target's height, roughly the chest.
        Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.6, 0);
        // BossMoves draws the particles between the two points.
        BossMoves.beam(level, from, to, particle);
    }

    /** A visual-only lightning bolt. */
    private static void bolt(ServerLevel level, Vec3 at) {
        // Creation can return null; then no bolt and no flash.
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        // No bolt, no flash.
        if (bolt == null) return;
        bolt.m_20219_(at);
        // Set to true before the bolt is added to the world.
        bolt.m_20874_(true);
        level.m_7967_(bolt);
        // Nearby players see a flash.
        for (ServerPlayer player : level.m_6907_()) {
            // Players within 48 blocks of the strike point get a flash, whether or not they are
            // the target.
            if (player.m_20238_(at) < 48.0 * 48.0) {
                ScreenFx.flash(player,
                        0xFFF6C0, 0.45f, 8);
            }
        }
    }

    /**
     * A horizontal push away from the source, with a fixed lift.
     */
    private static void shove(LivingEntity from, LivingEntity target, double strength) {
        // Vector from source to target.
        Vec3 away = target.m_20182_().m_82546_(from.m_20182_());
        Vec3 flat = new Vec3(away.f_82479_, 0, away.f_82481_);
        // Stacked on the same spot: pushed along positive x.
        Vec3 push = flat.m_82556_() < 1.0e-4 ? new Vec3(1.0, 0, 0) : flat.m_82541_();
        // Horizontal push equals strength per unit; vertical is always 0.45.
        target.m_5997_(push.f_82479_ * strength, 0.45, push.f_82481_ * strength);
        // Set after the push so the velocity change takes effect.
        target.f_19864_ = true;
    }

    // -----------------------------------------------------------------------------------------
    // Triumph
    // -----------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Both crewmen and bosses are handled here; other entities return early.
        LivingEntity victim = event.getEntity();
        // Client-side deaths are ignored.
        if (!(victim.m_9236_() instanceof ServerLevel level)) return;
        // Crewmen are recognized by TAG_CREW before TAG, since they do not carry TAG.
        if (victim.getPersistentData().m_128441_(TAG_CREW)) {
            // The entity behind the damage, such as the shooter of a projectile.
            Entity by = event.getSource().m_7639_();
            // Credit falls back to the victim's m_21232_ player when the killer is not a player;
            // crewDeath ignores a null.
            crewDeath(level, victim, by instanceof ServerPlayer player ? player
                    : victim.m_21232_() instanceof ServerPlayer credited ? credited : null);
            // Crew deaths never count as boss defeats.
            return;
        }
        // Untagged mobs are none of ours.
        if (!victim.getPersistentData().m_128441_(TAG)) return;
        // Expedition captains only fall - no announcement, no reward and no saved defeat.
        if (victim.getPersistentData().m_128441_("RoadToLaughTaleExpedition")) {
            // Expedition copies get the fall effect and nothing else.
            BossMoves.fall(level, victim);
            return;
        }
        // The tag value is the boss id set in spawn.
        String id = victim.getPersistentData().m_128461_(TAG);
        // An id no longer in DEFS ends the handling.
        Def def = DEFS.stream().filter(d -> d.id.equals(id)).findFirst().orElse(null);
        // No definition, no reward.
        if (def == null) return;
        // Remember the defeat for the respawn timer.
        Data.get(level).set(id, null, Math.max(1L, level.m_46467_()));
        // The bar goes down at once rather than on the next tick.
        hide(def);
        // Triumph effect at the body.
        ScreenFx.triumph(level, victim.m_20182_(), 18f);
        BossMoves.fall(level, victim);
        // The player who took him down gets the territory and the clue.
        Entity slayer = event.getSource().m_7639_();
        // The territory and clue taker uses the same credit rule as the crew path.
        ServerPlayer taker = slayer instanceof ServerPlayer one ? one
                : victim.m_21232_() instanceof ServerPlayer credited ? credited : null;
        // Without a credited player no territory or clue is granted.
        if (taker != null) {
            Territories.onBossDefeated(level, taker, def, victim);
            RoadClues.onDefeated(taker, def.id);
        }
        level.m_5594_(null, victim.m_20183_(), SoundEvents.f_12496_,
                SoundSource.PLAYERS, 1.0F, 0.9F);
        // The prize winner is resolved again from the same source and fallback.
        Entity killer = event.getSource().m_7639_();
        // Usually the same player as the taker.
        ServerPlayer winner = killer instanceof ServerPlayer player ? player
                : victim.m_21232_() instanceof ServerPlayer credit ? credit : null;
        // Everyone within 64 blocks hears of it.
        for (ServerPlayer near : level.m_6907_()) {
            // The "fallen" variant gets an empty second argument.
            if (near.m_20280_(victim) < 64.0 * 64.0) {
                // Without a player to credit, the boss simply fell.
                near.m_213846_(Component.m_237110_(
                                winner == null ? "roadtolaughtale.boss.fallen"
                                        : "roadtolaughtale.boss.defeated",
                                name(def), winner == null ? Component.m_237119_() : winner.m_5446_())
                        .m_130940_(ChatFormatting.GOLD));
            }
        }
        // No credited player, no prize or kill record.
        if (winner == null) return;
        // The prize scales with the bounty game rule, in percent.
        long prize = Math.max(0L, def.berries
                * RTLGameRules.intValue(level, RTLGameRules.MINI_BOSS_BOUNTY, 100) / 100L);
        // Example: 3,000,000 berries at 50% gives 1,500,000; a rule of 0 gives 0.
        if (!Berries.give(winner, prize)) {
            // Coins are the fallback when the berries cannot be given: prize / 100000 clamped to
            // 1..64, so 3,000,000 gives 30 and any prize above 6,400,000 gives 64.
            ItemStack coins = new ItemStack(LifeRegistry.BERRY_COIN.get(),
                    (int) Math.max(1L, Math.min(64L, prize / 100_000L)));
            // Coins that do not fit in the inventory are dropped at the player.
            if (!winner.m_150109_().m_36054_(coins)) winner.m_36176_(coins, false);
        }
        // The chat shows the full prize even when it was paid in coins.
        winner.m_213846_(Component.m_237110_("roadtolaughtale.boss.prize", name(def), prize)
                .m_130940_(ChatFormatting.GREEN));
        // The false argument is passed to Career for this boss kill.
        Career.onCaptainDefeated(level, winner, def, victim, false);
        RTLAdvancements.grant(winner,
                "story/mini_boss", "defeated");
        // The kill is written into PlayerPersisted.
        CompoundTag data = winner.getPersistentData();
        CompoundTag kept = data.m_128469_("PlayerPersisted");
        CompoundTag kills = kept.m_128469_(TAG_KILLS);
        // Marks this boss as beaten for this player.
        kills.m_128379_(id, true);
        // Puts the compounds back, so the write holds even if the lookups created new ones.
        kept.m_128365_(TAG_KILLS, kills);
        data.m_128365_("PlayerPersisted", kept);
        // -- The quest line: hear the island out, then clear its men -------------------------
        String isle = placeId(def);
        // The first kill on a quest island whose tale is unheard prompts the player to go listen.
        if (!def.place.startsWith("roadtolaughtale.crew.") && (islandState(winner, isle) & HEARD) == 0) {
            winner.m_213846_(Component.m_237110_("roadtolaughtale.quest.island.listen",
                    Component.m_237115_(def.place)).m_130940_(ChatFormatting.YELLOW));
        }
        // The kill may complete the island if the tale is heard and all crews are done.
        checkIsland(winner, isle);
        // kills already includes this boss, so the last of a band completes it here; the empty
        // band "" counts too.
        boolean band = DEFS.stream().filter(d -> d.band.equals(def.band))
                .allMatch(d -> kills.m_128471_(d.id));
        // The advancement id is built from the band name.
        if (band) {
            RTLAdvancements.grant(winner,
                    "story/band_" + def.band, "defeated");
        }
    }

    // -----------------------------------------------------------------------------------------
    // The crew behind the captain - grunts who gather around the boss's post while players
    // are near.
    // -----------------------------------------------------------------------------------------

    public static final String TAG_CREW = "RoadToLaughTaleBossCrew";
    /**
     * Per player, per boss: crewmen defeated, capped at CREW_GOAL.
     */
    private static final String TAG_CREW_KILLS = "RoadToLaughTaleCrewKills";
    /** Crewmen a player must defeat per captain for the island quest. */
    public static final int CREW_GOAL = 6;
    /**
     * At most three living crewmen around a den at once.
     */
    private static final int CREW_ALIVE = 3;

    /**
     * A missing entry reads as 0.
     */
    public static int crewKills(ServerPlayer player, Def def) {
        return player.getPersistentData().m_128469_("PlayerPersisted")
                .m_128469_(TAG_CREW_KILLS).m_128451_(def.id);
    }

    /**
     * Tops up a crew by at most one grunt per call.
     */
    private static void crew(ServerLevel level, Def def, LivingEntity boss, BlockPos pos) {
        // Only a non-spectator within 40 blocks keeps the crew gathering.
        boolean near = false;
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_5833_() && player.m_20238_(Vec3.m_82512_(pos)) < 40.0 * 40.0) {
                near = true;
                break;
            }
        }
        // Without a nearby player no grunt spawns.
        if (!near) return;
        // Counts living mobs tagged for this boss within 40 blocks of the den.
        int alive = level.m_6443_(Mob.class, new AABB(pos).m_82400_(40.0),
                e -> e.m_6084_() && def.id.equals(e.getPersistentData().m_128461_(TAG_CREW))).size();
        // Three or more alive: nothing.
        if (alive >= CREW_ALIVE) return;
        // Marine-like bosses get marine grunts; everyone else pirate grunts.
        String id = def.entity.contains("marine") || def.entity.contains("pacifista")
                ? "mineminenomi:marine_grunt" : "mineminenomi:pirate_grunt";
        ResourceLocation key = ResourceLocation.m_135820_(id);
        // Unregistered ids give null.
        EntityType<?> type = key == null || !ForgeRegistries.ENTITY_TYPES.containsKey(key) ? null
                : ForgeRegistries.ENTITY_TYPES.getValue(key);
        // No grunt type, no spawn.
        if (type == null) return;
        // Random angle on a 6-block circle around the den.
        double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
        // Example: angle 0 puts him 6 blocks along x from the den.
        int x = pos.m_123341_() + (int) Math.round(Math.cos(a) * 6.0);
        int z = pos.m_123343_() + (int) Math.round(Math.sin(a) * 6.0);
        // The overworld uses the heightmap surface; other dimensions keep the den's y.
        BlockPos at = level.m_46472_().equals(Level.f_46428_) ? standing(level, x, z)
                : new BlockPos(x, pos.m_123342_(), z);
        // Skipped if the spot is unknown or its block fails the empty-shape test; the next pass
        // tries a new angle.
        if (at == null || !level.m_8055_(at).m_60812_(level, at).m_83281_()) return;
        Entity entity;
        try {
            entity = type.m_20615_(level);
        } catch (RuntimeException ignored) {
            return;
        }
        if (!(entity instanceof Mob mob)) {
            if (entity != null) entity.m_146870_();
            return;
        }
        // Centre of the block, random yaw.
        mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        try {
            mob.m_6518_(level, level.m_6436_(at),
                    MobSpawnType.EVENT, null, null);
        } catch (RuntimeException e) {
            RoadToLaughTale.LOGGER.debug("finalizeSpawn a echoue pour un homme de {}.", def.id, e);
        }
        // Grunts share the boss's LEASH radius and home.
        mob.m_21530_();
        mob.m_21446_(pos, LEASH);
        // The tag value is the boss id, matched by the count above and by crewDeath.
        mob.getPersistentData().m_128359_(TAG_CREW, def.id);
        // Added after setup.
        level.m_47205_(mob);
    }

    private static void crewDeath(ServerLevel level, LivingEntity victim,
            @Nullable ServerPlayer winner) {
        // The boss id the grunt belonged to.
        String id = victim.getPersistentData().m_128461_(TAG_CREW);
        Def def = DEFS.stream().filter(d -> d.id.equals(id)).findFirst().orElse(null);
        // Stale ids and kills without a credited player are ignored.
        if (def == null || winner == null) return;
        // Progress stops counting at the goal.
        int kills = crewKills(winner, def);
        // Kills past six do nothing.
        if (kills >= CREW_GOAL) return;
        CompoundTag data = winner.getPersistentData();
        CompoundTag kept = data.m_128469_("PlayerPersisted");
        CompoundTag crews = kept.m_128469_(TAG_CREW_KILLS);
        // Stored as kills + 1 under this boss's id.
        crews.m_128405_(def.id, kills + 1);
        kept.m_128365_(TAG_CREW_KILLS, crews);
        // Written back through the persisted compound.
        data.m_128365_("PlayerPersisted", kept);
        // The progress line, such as 4/6, is sent with the flag true.
        winner.m_5661_(Component.m_237110_("roadtolaughtale.quest.island.crew",
                name(def), kills + 1, CREW_GOAL).m_130940_(ChatFormatting.YELLOW), true);
        // The sixth kill announces completion and checks the island.
        if (kills + 1 >= CREW_GOAL) {
            winner.m_213846_(Component.m_237110_("roadtolaughtale.quest.island.crew_done",
                    name(def)).m_130940_(ChatFormatting.YELLOW));
            // The sixth crew kill can finish the island if the captain fell earlier.
            checkIsland(winner, placeId(def));
        }
    }

    // -----------------------------------------------------------------------------------------
    // Island liberation quest - hear the island's tale, beat its captains and their crews, and
    // the island is free. The final reward scales with the island's bounties.
    // -----------------------------------------------------------------------------------------

    /** The place key a boss's quest hangs from - "roadtolaughtale.place.gecko_islands" -> "gecko_islands". */
    public static String placeId(Def def) {
        // Text after the last dot: "roadtolaughtale.place.mary_geoise" gives "mary_geoise" and
        // "roadtolaughtale.story_island.fishman_island" gives "fishman_island".
        return def.place.substring(def.place.lastIndexOf('.') + 1);
    }

    /**
     * Bit flag: the tale was heard.
     */
    private static final int HEARD = 1;
    /**
     * Bit flag: the island was freed; a state of 3 means both.
     */
    private static final int FREED = 2;
    /**
     * Compound of per-place state integers inside PlayerPersisted.
     */
    private static final String TAG_ISLES = "RoadToLaughTaleIslandQuests";

    /**
     * Missing state reads as 0: neither heard nor freed.
     */
    private static int islandState(ServerPlayer player, String place) {
        return player.getPersistentData().m_128469_("PlayerPersisted")
                .m_128469_(TAG_ISLES).m_128451_(place);
    }

    /**
     * Overwrites the whole state, so callers OR in the bit they add.
     */
    private static void islandState(ServerPlayer player, String place, int state) {
        CompoundTag data = player.getPersistentData();
        CompoundTag kept = data.m_128469_("PlayerPersisted");
        CompoundTag isles = kept.m_128469_(TAG_ISLES);
        // Written back through both parent compounds.
        isles.m_128405_(place, state);
        kept.m_128365_(TAG_ISLES, isles);
        data.m_128365_("PlayerPersisted", kept);
    }

    /** Has this character heard the island's tale? */
    public static boolean heard(ServerPlayer player, String place) {
        // True once onTaleHeard has run for this place.
        return (islandState(player, place) & HEARD) != 0;
    }

    /** Has this character defeated the boss with this id? */
    public static boolean defeated(ServerPlayer player, String id) {
        // A linear scan; an unknown id reads as not defeated.
        for (Def def : DEFS) if (def.id.equals(id)) return defeated(player, def);
        return false;
    }

    /** Has this character freed the island? */
    public static boolean freed(ServerPlayer player, String place) {
        // True once checkIsland has rewarded this place.
        return (islandState(player, place) & FREED) != 0;
    }

    /** Hearing the island's tale opens its quest. */
    public static void onTaleHeard(ServerPlayer player, String place) {
        // Hearing again after the first time only re-runs the check.
        int state = islandState(player, place);
        // The first hearing sets the bit and lists open captains.
        if ((state & HEARD) == 0) {
            // Keeps FREED if it was somehow already set.
            islandState(player, place, state | HEARD);
            // Point at the captains of THIS island the player has not felled yet.
            for (Def def : DEFS) {
                // Captains of other places and those already beaten are skipped.
                if (!placeId(def).equals(place) || defeated(player, def)) continue;
                player.m_213846_(Component.m_237110_("roadtolaughtale.quest.island.next",
                        name(def), Component.m_237115_(def.place)).m_130940_(ChatFormatting.YELLOW));
            }
        }
        // Always run, so a player who cleared everything before hearing the tale is freed at once.
        checkIsland(player, place);
    }

    /** Island freed only once the whole island is climbed - all its captains and every crew leg. */
    private static void checkIsland(ServerPlayer player, String place) {
        // A freed or unheard island ends the check immediately.
        int state = islandState(player, place);
        // Freed is final; unheard means the quest has not started.
        if ((state & FREED) != 0 || (state & HEARD) == 0) return;
        long bounty = 0L;
        Def any = null;
        // Every boss of this place must be beaten with six crew kills; one failure returns without
        // change.
        for (Def def : DEFS) {
            if (!placeId(def).equals(place)) continue;
            // Crewmen count for every captain, so an island with several bosses needs six kills
            // per boss.
            if (!defeated(player, def) || crewKills(player, def) < CREW_GOAL) return;
            any = def;
            // The sum of base bounties, before the game rule.
            bounty += def.berries;
        }
        // A place with no bosses is never freed.
        if (any == null) return;
        // Freed is set before paying, so a repeat call is a no-op.
        islandState(player, place, state | FREED);
        // A quarter of the summed bounty, at least 50000: kuro alone on gecko_islands gives
        // 1,600,000 / 4 = 400,000.
        long prize = Math.max(50_000L, bounty / 4L);
        // Fallback is a fixed 8 coins, whatever the prize.
        if (!Berries.give(player, prize)) {
            ItemStack coins = new ItemStack(LifeRegistry.BERRY_COIN.get(), 8);
            if (!player.m_150109_().m_36054_(coins)) player.m_36176_(coins, false);
        }
        player.m_213846_(Component.m_237110_("roadtolaughtale.quest.island.freed",
                Component.m_237115_(any.place), prize).m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        if (player.m_9236_() instanceof ServerLevel level) ScreenFx.triumph(level, player.m_20182_(), 14f);
        // Granted on every island freed.
        RTLAdvancements.grant(player, "story/island_hero", "freed");
        // Uses the last matching definition's place for the banquet card.
        feast(player, any);
    }

    // -----------------------------------------------------------------------------------------
    // The hall's banquet. When an island is freed, the town celebrates its hero with fireworks,
    // meat and cheering townsfolk.
    // -----------------------------------------------------------------------------------------

    /** When each hero's town stops celebrating (game time), so the fireworks die down. */
    private static final Map<UUID, Long> BANQUETS = new HashMap<>();
    /**
     * Palette used to pick two random burst colours per rocket.
     */
    private static final int[] FIREWORK_COLORS = {
            0xE8443A, 0xF2C14E, 0x4FA3E0, 0x6CC96C, 0xF08AC0, 0xFFFFFF };

    /**
     * Starts a 24-second banquet and gives its gifts.
     */
    private static void feast(ServerPlayer player, Def def) {
        // The end is 24 × 20 = 480 ticks after the player's level time; a second freed island
        // restarts the timer.
        BANQUETS.put(player.m_20148_(), player.m_9236_().m_46467_() + 24 * 20L);
        ScreenFx.card(player, Component.m_237115_("roadtolaughtale.quest.island.banquet"),
                Component.m_237110_("roadtolaughtale.quest.island.banquet.subtitle",
                        Component.m_237115_(def.place)), 0xF2C14E, 140);
        // The town brings meat.
        ItemStack meat = new ItemStack(Items.f_42580_, 16);
        // Meat that does not fit is dropped at the player.
        if (!player.m_150109_().m_36054_(meat)) player.m_36176_(meat, false);
        // Same sound as a boss defeat.
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12496_,
                SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    /** Fireworks launched around a hero - paced so it reads as celebration, not bombardment. */
    private static void banquet(ServerLevel level) {
        // Called from the level tick every 12 ticks while any banquet is pending.
        long now = level.m_46467_();
        // Entries more than 1200 ticks past their end are dropped, covering heroes who left this
        // level.
        BANQUETS.values().removeIf(stamp -> stamp < now - 1200L);
        // Only heroes in this level get fireworks here.
        for (ServerPlayer player : level.m_6907_()) {
            Long end = BANQUETS.get(player.m_20148_());
            if (end == null) continue;
            // A finished banquet is removed on the first pass after its end.
            if (now > end) { BANQUETS.remove(player.m_20148_()); continue; }
            // One rocket per hero per call: about 40 over the 480 ticks.
            double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // 4 to 13 blocks from the hero.
            double r = 4.0 + level.f_46441_.m_188500_() * 9.0;
            ItemStack rocket = new ItemStack(Items.f_42688_);
            CompoundTag burst = new CompoundTag();
            // Burst type 0 to 4 and two random palette colours.
            burst.m_128344_("Type", (byte) level.f_46441_.m_188503_(5));
            // The two colours may be the same.
            burst.m_128385_("Colors", new int[]{
                    FIREWORK_COLORS[level.f_46441_.m_188503_(FIREWORK_COLORS.length)],
                    FIREWORK_COLORS[level.f_46441_.m_188503_(FIREWORK_COLORS.length)] });
            burst.m_128385_("FadeColors", new int[]{ 0xFFFFFF });
            burst.m_128379_("Flicker", true);
            ListTag bursts = new ListTag();
            bursts.add(burst);
            CompoundTag fireworks = new CompoundTag();
            fireworks.m_128365_("Explosions", bursts);
            // Flight 1 or 2.
            fireworks.m_128344_("Flight", (byte) (1 + level.f_46441_.m_188503_(2)));
            // The fireworks tag is attached to the rocket item before launch.
            rocket.m_41784_().m_128365_("Fireworks", fireworks);
            // Launched at a random point on the circle, one block above the hero.
            level.m_7967_(new FireworkRocketEntity(level,
                    player.m_20185_() + Math.cos(a) * r, player.m_20186_() + 1.0,
                    player.m_20189_() + Math.sin(a) * r, rocket));
            // About a third of the nearby townsfolk jump and cheer.
            for (TownsfolkEntity folk : level.m_45976_(TownsfolkEntity.class,
                    player.m_20191_().m_82400_(28.0))) {
                // Each nearby townsfolk cheers with a 1-in-3 chance per call.
                if (level.f_46441_.m_188503_(3) != 0) continue;
                // Only those on the ground jump; the particles show either way.
                if (folk.m_20096_()) folk.m_21569_().m_24901_();
                level.m_8767_(level.f_46441_.m_188499_() ? ParticleTypes.f_123758_
                        : ParticleTypes.f_123748_, folk.m_20185_(), folk.m_20186_() + folk.m_20206_() + 0.3,
                        folk.m_20189_(), 3, 0.3, 0.2, 0.3, 0.5);
            }
        }
    }

    /** "wanted" lists every captain, his bounty, where to find him, and whether he has fallen. */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // "wanted" and "primes" register the same command body.
        for (String name : new String[] {"wanted", "primes"}) event.getDispatcher().register(
                Commands.m_82127_(name).executes(ctx -> {
            // The sender must be a player.
            ServerPlayer player = ctx.getSource().m_81375_();
            // Counts beaten bosses for the footer.
            int done = 0;
            player.m_213846_(Component.m_237115_("roadtolaughtale.wanted.header")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
            // Bands in bands() order, each followed by its bosses in DEFS order.
            for (String band : bands()) {
                player.m_213846_(Component.m_237115_("roadtolaughtale.band." + band)
                        .m_130940_(ChatFormatting.YELLOW));
                for (Def def : DEFS) {
                    if (!def.band.equals(band)) continue;
                    // Freed outranks beaten, and beaten outranks open, for the line style.
                    boolean beaten = defeated(player, def);
                    // done counts beaten bosses only.
                    done += beaten ? 1 : 0;
                    // Berries are formatted with spaces: 3000000 becomes "3 000 000".
                    player.m_213846_(Component.m_237110_(
                                    freed(player, placeId(def)) ? "roadtolaughtale.wanted.freed"
                                            : beaten ? "roadtolaughtale.wanted.done"
                                                    : "roadtolaughtale.wanted.open",
                                    label(def), Component.m_237115_(def.place),
                                    String.format(Locale.ROOT, "%,d", def.berries).replace(',', ' '))
                            .m_130940_(beaten ? ChatFormatting.DARK_GREEN
                                    : ChatFormatting.WHITE));
                }
            }
            // Footer as done out of the total number of definitions.
            player.m_213846_(Component.m_237110_("roadtolaughtale.wanted.footer", done, DEFS.size())
                    .m_130940_(ChatFormatting.AQUA));
            // Success result for the dispatcher.
            return 1;
        }));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Bars are cleared of players and dropped so a server started in the same JVM begins with
        // none.
        BARS.values().forEach(ServerBossEvent::m_7706_);
        BARS.clear();
        // Announcement timers reset with the server.
        ANNOUNCED.clear();
        // Pending banquets reset too.
        BANQUETS.clear();
    }

    // -----------------------------------------------------------------------------------------

    /** Per boss: the UUID of the living boss and the game time of his last defeat. */
    private static final class Data extends SavedData {

        /**
         * Boss id to the UUID of his living entity.
         */
        private final Map<String, UUID> alive = new HashMap<>();
        /**
         * Boss id to the game time of his last defeat; 0 means never or cleared.
         */
        private final Map<String, Long> defeated = new HashMap<>();

        /**
         * Loaded or created on first use and cached by the storage under this name.
         */
        static Data get(ServerLevel level) {
            // Same storage for every level.
            return level.m_7654_().m_129783_().m_8895_().m_164861_(
                    Data::load, Data::new, "roadtolaughtale_minibosses");
        }

        /**
         * Rebuilds both maps from one compound per boss id.
         */
        static Data load(CompoundTag tag) {
            Data data = new Data();
            for (String key : tag.m_128431_()) {
                CompoundTag entry = tag.m_128469_(key);
                // The UUID is read only if present, so a defeated boss loads without one.
                if (entry.m_128403_("Id")) data.alive.put(key, entry.m_128342_("Id"));
                // At is read for every key and comes back 0 when absent.
                data.defeated.put(key, entry.m_128454_("At"));
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // The union of both key sets, so a boss with only a UUID or only a defeat is still
            // saved.
            Set<String> keys = new HashSet<>(alive.keySet());
            keys.addAll(defeated.keySet());
            for (String key : keys) {
                CompoundTag entry = new CompoundTag();
                // No Id is written for a boss without a living entity.
                if (alive.get(key) != null) entry.m_128362_("Id", alive.get(key));
                // At is always written, 0 by default.
                entry.m_128356_("At", defeated.getOrDefault(key, 0L));
                tag.m_128365_(key, entry);
            }
            return tag;
        }

        @Nullable
        UUID uuid(String id) {
            // Null when no living boss is recorded.
            return alive.get(id);
        }

        long defeated(String id) {
            // 0 when never defeated; the respawn test treats 0 as ready.
            return defeated.getOrDefault(id, 0L);
        }

        /**
         * One call updates both the identity and the defeat time.
         */
        void set(String id, @Nullable UUID uuid, long at) {
            // A null UUID forgets the entity, as onDeath does.
            if (uuid == null) alive.remove(id); else alive.put(id, uuid);
            // The time is always overwritten: spawn and reclaim pass 0 to clear it, death passes
            // at least 1.
            defeated.put(id, at);
            // Flags the data so the change is saved.
            m_77762_();
        }
    }
}
