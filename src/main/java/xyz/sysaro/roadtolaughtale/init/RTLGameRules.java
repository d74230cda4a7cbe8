/*
 * Declares the mod's gamerules as static keys and provides helpers that read them. Each key is
 * registered as a side effect of initializing its field through one of two private factories, so
 * the rules exist only once the class has loaded, which the empty init() triggers. Every read goes
 * through rules(), which picks a server-side level's rules or else the running server's. When
 * neither exists, rules() returns null and the caller's fallback is returned. factor() turns
 * percentage rules into multipliers, and override() lets rules that default to -1 stand in for
 * config values.
 */
package xyz.sysaro.roadtolaughtale.init;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * All RTL gamerules and the helpers that read them.
 * <p>
 * Call {@link #init()} from the mod constructor to force-class-load this so the rules get registered.
 * <p>
 * Read through {@link #bool} / {@link #intValue} for a given level, or {@link #on} for
 * server-wide reads. When no rules are available the given fallback is returned.
 */
public final class RTLGameRules {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private RTLGameRules() {}

    /**
     * Field initializers run in declaration order during class initialization, so each rule is
     * registered the moment its field is assigned.
     */
    public static final GameRules.Key<GameRules.BooleanValue> CAMPAIGN = bool("rtlCampaign", GameRules.Category.MISC, true);
    public static final GameRules.Key<GameRules.BooleanValue> REQUIRE_FULL_CAMPAIGN = bool("rtlRequireFullCampaign", GameRules.Category.MISC, true);
    /**
     * The -1 default is negative, which override() reads as "no override", so the config value
     * applies until an operator sets this to 0 or more.
     */
    public static final GameRules.Key<GameRules.IntegerValue> LORE_REQUIRED_FOR_ROADS = integer("rtlLoreRequiredForRoads", GameRules.Category.MISC, -1);
    /**
     * A percentage read through factor(): 100 gives 1.0, 150 gives 1.5, and any negative value
     * gives 0.0.
     */
    public static final GameRules.Key<GameRules.IntegerValue> MATERIAL_MULTIPLIER = integer("rtlMaterialMultiplierPercent", GameRules.Category.MISC, 100);
    public static final GameRules.Key<GameRules.IntegerValue> KILL_MULTIPLIER = integer("rtlKillMultiplierPercent", GameRules.Category.MISC, 100);
    public static final GameRules.Key<GameRules.IntegerValue> REWARD_MULTIPLIER = integer("rtlRewardMultiplierPercent", GameRules.Category.MISC, 100);
    public static final GameRules.Key<GameRules.BooleanValue> SPAWN_STORY_NPCS =
            bool("rtlSpawnStoryNpcs", GameRules.Category.SPAWNING, true);
    public static final GameRules.Key<GameRules.BooleanValue> WORLD_GOVERNMENT = bool("rtlWorldGovernment", GameRules.Category.MOBS, true);
    public static final GameRules.Key<GameRules.BooleanValue> BUSTER_CALL = bool("rtlBusterCall", GameRules.Category.MOBS, true);
    /**
     * Defaults to -1 like the other override-style integer rules, meaning no runtime value is set.
     */
    public static final GameRules.Key<GameRules.IntegerValue> HUNT_INTERVAL_MINUTES = integer("rtlHuntIntervalMinutes", GameRules.Category.MOBS, -1);
    public static final GameRules.Key<GameRules.IntegerValue> BOUNTY_PER_LORE_STONE = integer("rtlBountyPerLoreStone", GameRules.Category.PLAYER, -1);
    public static final GameRules.Key<GameRules.IntegerValue> BOUNTY_PER_ROAD_STONE = integer("rtlBountyPerRoadStone", GameRules.Category.PLAYER, -1);
    /**
     * Unlike the other percentage rules, this one defaults to 8 rather than 100; through factor()
     * that would be 0.08.
     */
    public static final GameRules.Key<GameRules.IntegerValue> ROGER_DAMAGE_CAP = integer("rtlRogerDamageCapPercent", GameRules.Category.MOBS, 8);
    public static final GameRules.Key<GameRules.BooleanValue> ROGER_CREW = bool("rtlRogerCrew", GameRules.Category.MOBS, true);
    public static final GameRules.Key<GameRules.BooleanValue> ONE_KING_PER_SERVER = bool("rtlOneKingPerServer", GameRules.Category.PLAYER, true);
    public static final GameRules.Key<GameRules.BooleanValue> TOWNSFOLK = bool("rtlTownsfolk", GameRules.Category.SPAWNING, true);
    public static final GameRules.Key<GameRules.IntegerValue> TOWNSFOLK_POPULATION = integer("rtlTownsfolkPopulationPercent", GameRules.Category.SPAWNING, 100);
    public static final GameRules.Key<GameRules.BooleanValue> TOWNSFOLK_REQUESTS = bool("rtlTownsfolkRequests", GameRules.Category.MISC, true);
    public static final GameRules.Key<GameRules.BooleanValue> DOCK_PIRATES = bool("rtlDockPirates", GameRules.Category.SPAWNING, true);
    public static final GameRules.Key<GameRules.BooleanValue> MARINE_PATROLS = bool("rtlMarinePatrols", GameRules.Category.SPAWNING, true);
    public static final GameRules.Key<GameRules.BooleanValue> NEWS_COO = bool("rtlNewsCoo", GameRules.Category.MISC, true);
    public static final GameRules.Key<GameRules.BooleanValue> DAILY_NEWSPAPER = bool("rtlDailyNewspaper", GameRules.Category.MISC, true);
    public static final GameRules.Key<GameRules.BooleanValue> WANTED_POSTERS = bool("rtlWantedPosters", GameRules.Category.MISC, true);
    public static final GameRules.Key<GameRules.BooleanValue> DELIVER_TO_SHIP = bool("rtlDeliverToShip", GameRules.Category.MISC, true);
    public static final GameRules.Key<GameRules.BooleanValue> SHIP_DAMAGE = bool("rtlShipDamage", GameRules.Category.MISC, true);
    /**
     * Registered with a false default, so in a new world this rule starts off while most of the
     * boolean rules here start on.
     */
    public static final GameRules.Key<GameRules.BooleanValue> SHIP_CANNONS_BREAK_BLOCKS = bool("rtlShipCannonsBreakBlocks", GameRules.Category.MISC, false);
    public static final GameRules.Key<GameRules.BooleanValue> FREE_SHIPS_IN_CREATIVE = bool("rtlFreeShipsInCreative", GameRules.Category.PLAYER, true);
    public static final GameRules.Key<GameRules.BooleanValue> CALM_BELT = bool("rtlCalmBelt", GameRules.Category.MISC, true);
    public static final GameRules.Key<GameRules.BooleanValue> SEA_STORMS = bool("rtlSeaStorms", GameRules.Category.MISC, true);
    public static final GameRules.Key<GameRules.BooleanValue> NPC_SHIPS = bool("rtlNpcShips", GameRules.Category.SPAWNING, true);
    public static final GameRules.Key<GameRules.BooleanValue> FACTION_WAR = bool("rtlFactionWar", GameRules.Category.MOBS, true);
    public static final GameRules.Key<GameRules.BooleanValue> RAIDS = bool("rtlRaids", GameRules.Category.SPAWNING, true);
    public static final GameRules.Key<GameRules.BooleanValue> ROAD_CLUES = bool("rtlRoadClues", GameRules.Category.PLAYER, true);
    public static final GameRules.Key<GameRules.BooleanValue> SEA_TRAIN = bool("rtlSeaTrain", GameRules.Category.MISC, true);
    /**
     * The field name and the registered rule name differ; commands and saved worlds use the name
     * string rtlLogiaNeedsHaki, not the field name.
     */
    public static final GameRules.Key<GameRules.BooleanValue> LOGIA = bool("rtlLogiaNeedsHaki", GameRules.Category.MOBS, true);
    public static final GameRules.Key<GameRules.BooleanValue> WORLD_GROWS = bool("rtlWorldGrows", GameRules.Category.MOBS, true);
    public static final GameRules.Key<GameRules.BooleanValue> CAREER = bool("rtlCareer", GameRules.Category.PLAYER, true);
    public static final GameRules.Key<GameRules.BooleanValue> TERRITORIES = bool("rtlTerritories", GameRules.Category.PLAYER, true);
    public static final GameRules.Key<GameRules.BooleanValue> MINI_BOSSES = bool("rtlMiniBosses", GameRules.Category.SPAWNING, true);
    public static final GameRules.Key<GameRules.IntegerValue> MINI_BOSS_RESPAWN = integer("rtlMiniBossRespawnMinutes", GameRules.Category.SPAWNING, 30);
    public static final GameRules.Key<GameRules.IntegerValue> MINI_BOSS_HEALTH = integer("rtlMiniBossHealthPercent", GameRules.Category.MOBS, 100);
    public static final GameRules.Key<GameRules.IntegerValue> MINI_BOSS_BOUNTY = integer("rtlMiniBossBountyPercent", GameRules.Category.MOBS, 100);
    public static final GameRules.Key<GameRules.BooleanValue> ISLAND_ARRIVALS = bool("rtlIslandArrivals", GameRules.Category.PLAYER, true);
    public static final GameRules.Key<GameRules.BooleanValue> GARRISONS = bool("rtlGarrisons", GameRules.Category.SPAWNING, true);
    /** Whether Sea Kings spawn. */
    public static final GameRules.Key<GameRules.BooleanValue> SEA_KINGS = bool("rtlSeaKings", GameRules.Category.SPAWNING, true);

    /** Master switch for the voice feature. */
    public static final GameRules.Key<GameRules.BooleanValue> VOICES = bool("rtlVoices", GameRules.Category.CHAT, true);
    /** Separate toggle for the voice chat lines, independent of {@link #VOICES}. */
    public static final GameRules.Key<GameRules.BooleanValue> VOICE_CHAT_LINES = bool("rtlVoiceChatLines", GameRules.Category.CHAT, true);

    /** Ocean coverage in percent. */
    public static final int OCEAN_PERCENT_DEFAULT = 100;
    /**
     * The default comes from OCEAN_PERCENT_DEFAULT so other code can use the same number without
     * reading the rule.
     */
    public static final GameRules.Key<GameRules.IntegerValue> OCEAN_PERCENT = integer("rtlOceanPercent", GameRules.Category.MISC, OCEAN_PERCENT_DEFAULT);
    /** When true, players start on a starter island. */
    public static final GameRules.Key<GameRules.BooleanValue> SPAWN_STARTER_ISLAND = bool("rtlSpawnStarterIsland", GameRules.Category.PLAYER, false);

    /** Call first thing from the mod constructor so these rules are registered. */
    public static void init() {}

    /**
     * Registers a boolean rule under name and category with default def and returns its key; it
     * differs from the public bool(Level, ...) overloads by parameter types.
     */
    private static GameRules.Key<GameRules.BooleanValue> bool(String name, GameRules.Category category, boolean def) {
        return GameRules.m_46189_(name, category, GameRules.BooleanValue.m_46250_(def));
    }

    /**
     * Integer counterpart of the boolean factory; it registers name in category with default def.
     */
    private static GameRules.Key<GameRules.IntegerValue> integer(String name, GameRules.Category category, int def) {
        return GameRules.m_46189_(name, category, GameRules.IntegerValue.m_46312_(def));
    }

    /** Gamerules of a server-side level, else of the running server; null when neither is available. */
    @Nullable
    private static GameRules rules(@Nullable Level level) {
        // A level is used only when it is given and is not client-side; a client level falls
        // through to the running server's rules.
        if (level != null && !level.f_46443_) {
            return level.m_46469_();
        }

        // getCurrentServer returns null when no server is running, for example on a client outside
        // a world, so rules() then returns null.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_129900_();
    }

    /**
     * For example, with a server running, a rule set to false returns false; with no server, it
     * returns fallback.
     */
    public static boolean bool(@Nullable Level level, GameRules.Key<GameRules.BooleanValue> key, boolean fallback) {
        GameRules g = rules(level);
        return g == null ? fallback : g.m_46207_(key);
    }

    /**
     * Falls back to true whatever default the rule was registered with, so
     * SHIP_CANNONS_BREAK_BLOCKS reads as true here when no rules are available.
     */
    public static boolean bool(@Nullable Level level, GameRules.Key<GameRules.BooleanValue> key) {
        return bool(level, key, true);
    }

    /**
     * Same lookup as bool(): a null GameRules yields fallback, otherwise the stored integer.
     */
    public static int intValue(@Nullable Level level, GameRules.Key<GameRules.IntegerValue> key, int fallback) {
        GameRules g = rules(level);
        return g == null ? fallback : g.m_46215_(key);
    }

    /** Server-wide read that ignores any level. */
    public static boolean on(GameRules.Key<GameRules.BooleanValue> key) {
        // Passing a null level sends rules() straight to the running server; the fallback is true.
        return bool(null, key, true);
    }

    /**
     * A scale factor read from a percentage integer rule ({@code 100} means ×1.0),
     * clamped to a non-negative value.
     */
    public static double factor(GameRules.Key<GameRules.IntegerValue> key) {
        // Math.max keeps values at 0 or above, and dividing by 100.0 is done in double, so 25
        // gives 0.25, not 0. With no server the fallback 100 gives 1.0.
        return Math.max(0, intValue(null, key, 100)) / 100.0;
    }

    /** An override gamerule for a config value — a negative runtime value means "no override". */
    public static int override(GameRules.Key<GameRules.IntegerValue> key, int config) {
        // The fallback -1 is negative, so with no server the config value is also used. For
        // example, config 12 with rule -1 gives 12, and rule 0 gives 0, because zero counts as an
        // override.
        int runtime = intValue(null, key, -1);
        return runtime < 0 ? config : runtime;
    }
}
