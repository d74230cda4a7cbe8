/*
 * Builds one Forge config spec in the static block, with the sections life, population, requests,
 * town, raids and villages, and exposes each value through a static getter. Every getter checks
 * whether the spec is loaded and, if not, returns a hard-coded fallback that equals the default
 * given to the builder. Some switches also require a gamerule through RTLGameRules.on, so either
 * the config or the gamerule can turn those features off. The population getter scales by a
 * gamerule factor and caps the result. Several getters convert their units, turning seconds into
 * ticks (×20) and minutes into ticks (×1200).
 */
package xyz.sysaro.roadtolaughtale.life;

import net.minecraftforge.common.ForgeConfigSpec;

import xyz.sysaro.roadtolaughtale.init.RTLGameRules;

/**
 * Tout ce qui donne vie aux iles : foule townsfolk, petites demandes, travaux
 * de ville, attaques, villages. Chaque branche se coupe separement ; certaines
 * dependent aussi d'une gamerule.
 */
public final class LifeConfig {

    /**
     * Built once, at the end of the static block, after every value below has been defined. Its
     * isLoaded state decides whether the getters read the config or fall back to built-in
     * defaults.
     */
    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.BooleanValue ENABLED;
    private static final ForgeConfigSpec.BooleanValue MARINES;
    private static final ForgeConfigSpec.BooleanValue PIRATES;
    private static final ForgeConfigSpec.BooleanValue GIANTS;
    private static final ForgeConfigSpec.BooleanValue SPEECH;
    /**
     * Stored in seconds; respawnTicks converts it, so the range of 5 to 3600 becomes 100 to 72000
     * ticks.
     */
    private static final ForgeConfigSpec.IntValue RESPAWN_SECONDS;
    private static final ForgeConfigSpec.IntValue MAX_PER_ISLAND;
    private static final ForgeConfigSpec.DoubleValue SOCIAL_CHANCE;
    private static final ForgeConfigSpec.IntValue TRADE_INTERVAL;
    /** Un champ par culture, indexe par l'ordinal de la culture. */
    private static final ForgeConfigSpec.IntValue[] POPULATION = new ForgeConfigSpec.IntValue[Culture.ALL.length];

    private static final ForgeConfigSpec.BooleanValue REQUESTS;
    private static final ForgeConfigSpec.IntValue REQUEST_COOLDOWN;
    private static final ForgeConfigSpec.DoubleValue REQUEST_CHANCE;

    private static final ForgeConfigSpec.BooleanValue REPAIRS;
    private static final ForgeConfigSpec.IntValue LEDGER_CAP;
    private static final ForgeConfigSpec.BooleanValue CONSTRUCTION;
    private static final ForgeConfigSpec.IntValue MAX_PROJECTS;
    private static final ForgeConfigSpec.IntValue PROJECT_DAYS;
    private static final ForgeConfigSpec.IntValue EDIT_INTERVAL;
    private static final ForgeConfigSpec.BooleanValue LAMPS;
    private static final ForgeConfigSpec.BooleanValue FARMING;
    private static final ForgeConfigSpec.BooleanValue FISHING;
    private static final ForgeConfigSpec.BooleanValue STALLS;
    private static final ForgeConfigSpec.BooleanValue SWEEPING;
    private static final ForgeConfigSpec.BooleanValue NIGHT_PATROLS;

    private static final ForgeConfigSpec.BooleanValue RAIDS;
    private static final ForgeConfigSpec.IntValue RAID_MINUTES;

    private static final ForgeConfigSpec.BooleanValue VILLAGES;

    static {
        // Each push opens a section and the matching pop closes it before the next push, so the
        // six sections are siblings. The final pop before build closes the last section.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Les habitants des iles (townsfolk) : population, vie quotidienne, echanges, petites demandes.")
            .push("life");

        ENABLED = b.comment("Active les habitants (apparition automatique). Ceux deja presents restent.")
            .define("enabled", true);

        MARINES = b.comment("Des patrouilles de Marines dans les grandes villes (Water 7, Alabasta, Sabaody). Neutres.")
            .define("marines", true);
        PIRATES = b.comment("Des pirates neutres qui trainent sur les quais.").define("dock_pirates", true);
        GIANTS = b.comment("Les geants d'Elbaph (grands, hitbox x1.8).").define("giants", true);

        SPEECH = b.comment("Bulles de dialogue au-dessus des habitants.").define("speech_bubbles", true);
        RESPAWN_SECONDS = b.comment("Delai entre deux remplacements d'un habitant disparu (joueur present sur l'ile).")
            .defineInRange("respawn_seconds", 30, 5, 3600);
        MAX_PER_ISLAND = b.comment("Plafond dur par ile, quelle que soit la population demandee.")
            .defineInRange("max_per_island", 30, 0, 64);
        SOCIAL_CHANCE = b.comment("Envie de bavarder (0 = jamais, 1 = tout le temps). Plus fort le soir.")
            .defineInRange("social_chance", 0.25, 0.0, 1.0);
        TRADE_INTERVAL = b.comment("Ticks mini entre deux livraisons d'un producteur a un marchand.")
            .defineInRange("trade_interval_ticks", 1800, 200, 72000);

        b.pop().push("population");
        // Defines one entry per culture, keyed by culture.getId() and stored at culture.ordinal().
        // This relies on every culture in Culture.ALL having an ordinal below ALL.length, the size
        // of the array. The 0 to 64 range matches the upper bound of max_per_island.
        for (Culture culture : Culture.ALL) {
            POPULATION[culture.ordinal()] = b
                .defineInRange(culture.getId(), culture.defaultPopulation(), 0, 64);
        }

        b.pop().push("requests");
        REQUESTS = b.comment("Les habitants confient de petites missions aux joueurs (\"!\" au-dessus de la tete).")
            .define("enabled", true);
        REQUEST_COOLDOWN = b.comment("Minutes avant qu'un habitant propose une nouvelle mission.")
            .defineInRange("cooldown_minutes", 12, 1, 1440);
        REQUEST_CHANCE = b.comment("Chance qu'un habitant libre ait une mission a proposer, a chaque reflexion.")
            .defineInRange("chance", 0.08, 0.0, 1.0);

        b.pop().push("town");
        REPAIRS = b.comment("Les batisseurs reparent ce que les joueurs et les explosions cassent en ville.")
            .define("repairs", true);
        LEDGER_CAP = b.comment("Blocs casses retenus au plus, par ile (les plus anciens sont oublies).")
            .defineInRange("ledger_cap", 512, 16, 4096);
        CONSTRUCTION = b.comment("Les villes grandissent : les batisseurs construisent de nouvelles maisons.")
            .define("construction", true);
        MAX_PROJECTS = b.comment("Maisons construites au plus par ile (chacune accueille un habitant de plus).")
            .defineInRange("max_projects", 3, 0, 16);
        PROJECT_DAYS = b.comment("Jours de jeu entre deux chantiers sur une meme ile.")
            .defineInRange("days_between_projects", 1, 0, 100);
        EDIT_INTERVAL = b.comment("Ticks mini entre deux blocs poses / retires par les habitants, par ile.")
            .defineInRange("block_edit_interval_ticks", 10, 2, 200);
        LAMPS = b.comment("Allumeurs de reverberes : lanternes, feux de camp et bougies le soir.")
            .define("lamplighters", true);
        FARMING = b.comment("Les paysans recoltent les cultures mures des villes et replantent.")
            .define("farming", true);
        FISHING = b.comment("Les pecheurs pechent depuis les quais.").define("fishing", true);
        STALLS = b.comment("Les marchands installent leur etal le matin et le rangent le soir.")
            .define("stalls", true);
        SWEEPING = b.comment("Les balayeurs ramassent les objets abandonnes en ville (2 min au sol) dans un coffre des objets trouves.")
            .define("sweeping", true);
        NIGHT_PATROLS = b.comment("Gardes et Marines restent de ronde la nuit.").define("night_patrols", true);

        b.pop().push("raids");
        RAIDS = b.comment("Les iles habitees sont attaquees de temps en temps (pirates contre la ville, Marine contre",
            "un repaire de pirates). Voir aussi la gamerule rtlRaids.")
            .define("enabled", true);
        RAID_MINUTES = b.comment("Minutes, en moyenne, entre deux attaques pour un joueur qui reste sur des iles habitees.")
            .defineInRange("minutes", 25, 2, 1440);

        b.pop().push("villages");
        VILLAGES = b.comment("Avec ompworld : batir de vrais villages (maisons, puits, etals, champs, tour ou moulin) sur ses",
            "iles sans batiments, la ou l'addon installe des habitants, et ajouter des details (pavillon, etals,",
            "reverberes, champ) autour des batiments de ses iles importees.")
            .define("build", true);

        b.pop();
        SPEC = b.build();
    }

    private LifeConfig() {
    }

    /**
     * Every getter goes through this check, so code that runs before the config is loaded gets the
     * same values the spec would give by default.
     */
    private static boolean loaded() {
        return SPEC.isLoaded();
    }

    /**
     * Both the config switch and the TOWNSFOLK gamerule must be on. Before loading, only the
     * gamerule decides.
     */
    public static boolean enabled() {
        return (!loaded() || ENABLED.get()) && RTLGameRules.on(RTLGameRules.TOWNSFOLK);
    }

    public static boolean marines() {
        return (!loaded() || MARINES.get()) && RTLGameRules.on(RTLGameRules.MARINE_PATROLS);
    }

    public static boolean pirates() {
        return (!loaded() || PIRATES.get()) && RTLGameRules.on(RTLGameRules.DOCK_PIRATES);
    }

    /**
     * Has no gamerule counterpart, unlike enabled, marines and pirates; the config switch alone
     * decides.
     */
    public static boolean giants() {
        return !loaded() || GIANTS.get();
    }

    public static boolean speech() {
        return !loaded() || SPEECH.get();
    }

    /**
     * Converts seconds to ticks at 20 ticks per second, so the default of 30 s gives 600 ticks.
     */
    public static int respawnTicks() {
        return (loaded() ? RESPAWN_SECONDS.get() : 30) * 20;
    }

    public static int maxPerIsland() {
        return loaded() ? MAX_PER_ISLAND.get() : 30;
    }

    public static double socialChance() {
        return loaded() ? SOCIAL_CHANCE.get() : 0.25;
    }

    /**
     * Already in ticks, so no conversion is needed.
     */
    public static int tradeInterval() {
        return loaded() ? TRADE_INTERVAL.get() : 1800;
    }

    /**
     * Population souhaitee pour une culture : le reglage de config, multiplie
     * par la gamerule de peuplement, puis borne par le plafond dur par ile.
     */
    public static int population(Culture culture) {
        // Example: a config value of 10 with a factor of 1.5 gives Math.round(15.0) = 15, which is
        // under the cap of 30 and is returned. A factor of 4 gives 40, which is cut to
        // maxPerIsland(). The cast narrows the long returned by Math.round on a double.
        int base = loaded() ? POPULATION[culture.ordinal()].get() : culture.defaultPopulation();
        base = (int) Math.round(base * RTLGameRules.factor(RTLGameRules.TOWNSFOLK_POPULATION));
        return Math.min(base, maxPerIsland());
    }

    public static boolean requests() {
        // Requires both the requests switch and the TOWNSFOLK_REQUESTS gamerule.
        return (!loaded() || REQUESTS.get()) && RTLGameRules.on(RTLGameRules.TOWNSFOLK_REQUESTS);
    }

    public static int requestCooldownTicks() {
        // Converts minutes to ticks at 1200 per minute, so the default of 12 gives 14400 ticks.
        return (loaded() ? REQUEST_COOLDOWN.get() : 12) * 1200;
    }

    public static double requestChance() {
        return loaded() ? REQUEST_CHANCE.get() : 0.08;
    }

    public static boolean repairs() {
        return !loaded() || REPAIRS.get();
    }

    public static int ledgerCap() {
        // Caps how many broken blocks are kept per island, from 16 to 4096 when loaded.
        return loaded() ? LEDGER_CAP.get() : 512;
    }

    public static boolean construction() {
        return !loaded() || CONSTRUCTION.get();
    }

    public static int maxProjects() {
        // Goes as low as 0, which lets a caller see that no houses may be built.
        return loaded() ? MAX_PROJECTS.get() : 3;
    }

    public static int projectDays() {
        // Measured in game days; 0 is allowed by the range.
        return loaded() ? PROJECT_DAYS.get() : 1;
    }

    public static int editInterval() {
        // Minimum ticks between two block edits on one island, from 2 to 200.
        return loaded() ? EDIT_INTERVAL.get() : 10;
    }

    public static boolean lamps() {
        return !loaded() || LAMPS.get();
    }

    public static boolean farming() {
        return !loaded() || FARMING.get();
    }

    public static boolean fishing() {
        return !loaded() || FISHING.get();
    }

    public static boolean stalls() {
        return !loaded() || STALLS.get();
    }

    public static boolean sweeping() {
        return !loaded() || SWEEPING.get();
    }

    public static boolean nightPatrols() {
        return !loaded() || NIGHT_PATROLS.get();
    }

    public static boolean raids() {
        return !loaded() || RAIDS.get();
    }

    public static int raidMinutes() {
        // Returned in minutes with no tick conversion, unlike requestCooldownTicks, so callers
        // must convert it themselves.
        return loaded() ? RAID_MINUTES.get() : 25;
    }

    public static boolean villages() {
        return !loaded() || VILLAGES.get();
    }
}
