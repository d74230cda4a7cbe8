/*
 * Defines, in one static block, the Forge config spec for the news-bird mail system, grouped into
 * news, wanted, parcels and bird sections, and exposes each value through a static getter. Every
 * getter reads through safe, which returns a hard-coded fallback until the spec is loaded, so
 * callers can query values at any time. Four toggles (enabled, dailyEdition, wantedPosters,
 * deliverToShip) also require a matching RTLGameRules rule to be on. Values stored in minutes or
 * seconds are converted to ticks at 20 per second.
 */
package xyz.sysaro.roadtolaughtale.news;

import net.minecraftforge.common.ForgeConfigSpec;

import xyz.sysaro.roadtolaughtale.init.RTLGameRules;

/**
 * Paramètres du News Coo : journal, avis de recherche et colis. Certains
 * booléens se doublent d'une règle de jeu.
 */
public final class NewsConfig
{
    /**
     * Assigned only at the end of the static block, after every value has been defined, so the
     * handles below all belong to this one spec.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * These are handles into SPEC, not values, so they are read only through safe to avoid failing
     * before the config file is loaded.
     */
    private static final ForgeConfigSpec.BooleanValue ENABLED;
    private static final ForgeConfigSpec.BooleanValue DAILY_EDITION;
    private static final ForgeConfigSpec.IntValue EDITION_HOUR;
    private static final ForgeConfigSpec.BooleanValue EDITION_FOR_EVERYONE;
    private static final ForgeConfigSpec.BooleanValue QUIET_EDITIONS;
    private static final ForgeConfigSpec.BooleanValue EXTRA_EDITIONS;
    private static final ForgeConfigSpec.DoubleValue PACKAGE_CHANCE;
    private static final ForgeConfigSpec.BooleanValue WANTED_POSTERS;
    private static final ForgeConfigSpec.LongValue WANTED_THRESHOLD;
    private static final ForgeConfigSpec.BooleanValue WANTED_TO_ALL;
    private static final ForgeConfigSpec.IntValue BOUNTY_POLL_MINUTES;

    private static final ForgeConfigSpec.BooleanValue DELIVER_TO_SHIP;
    private static final ForgeConfigSpec.BooleanValue BOUNTY_REWARDS;
    private static final ForgeConfigSpec.IntValue BOUNTY_REWARD_PERCENT;
    private static final ForgeConfigSpec.LongValue BOUNTY_REWARD_MAX;
    private static final ForgeConfigSpec.BooleanValue MARINE_PAY;
    private static final ForgeConfigSpec.LongValue MARINE_PAY_BASE;
    private static final ForgeConfigSpec.IntValue MARINE_PAY_DAYS;

    private static final ForgeConfigSpec.IntValue SPAWN_DISTANCE;
    private static final ForgeConfigSpec.IntValue HAND_OVER_SECONDS;
    private static final ForgeConfigSpec.IntValue BIRD_TIMEOUT_SECONDS;

    static
    {
        // Each push opens a section and each pop closes it. Every push must be matched by a pop
        // before build, or later keys would nest inside the previous section.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("News Coo : le journal, les avis de recherche et les colis.")
                .push("news");
        ENABLED = b.comment("Active tout le systeme de courrier.")
                .define("enabled", true);
        DAILY_EDITION = b.comment("Une edition du World Economy Journal chaque jour de jeu.")
                .define("daily_edition", true);
        // This stays a raw hour; unlike the durations below, editionHour does not convert it to
        // ticks.
        EDITION_HOUR = b.comment("Heure de parution (0-23, heure du jeu ; 6 = aube).")
                .defineInRange("edition_hour", 6, 0, 23);
        EDITION_FOR_EVERYONE = b.comment("Journal pour tous les joueurs connectes. Sinon, seulement ceux qui ont commence l'histoire (une stele relevee) ou qui ont une prime.")
                .define("edition_for_everyone", false);
        QUIET_EDITIONS = b.comment("Publier meme quand il ne s'est rien passe (breves de remplissage).")
                .define("quiet_editions", false);
        EXTRA_EDITIONS = b.comment("Editions speciales immediates (Roi des Pirates, chute de Roger).")
                .define("extra_editions", true);
        // This is a probability, so the range 0.0 to 1.0 spans from never to always.
        PACKAGE_CHANCE = b.comment("Chance qu'un paquet d'avis de recherche Mine Mine no Mi accompagne l'edition.")
                .defineInRange("wanted_package_chance", 0.2, 0.0, 1.0);
        b.pop();

        b.push("wanted");
        WANTED_POSTERS = b.comment("Livrer l'avis de recherche d'un joueur quand sa prime grimpe.")
                .define("wanted_posters", true);
        // The lower bound of 1 keeps the configured threshold from ever reaching zero.
        WANTED_THRESHOLD = b.comment("Hausse de prime minimale (berrys) pour un nouvel avis.")
                .defineInRange("wanted_threshold", 10_000_000L, 1L, Long.MAX_VALUE);
        WANTED_TO_ALL = b.comment("Avis livre a tous les joueurs connectes. Sinon : au joueur recherche et a ceux a moins de 256 blocs.")
                .define("wanted_to_all", true);
        // The range 1 to 120 minutes becomes 1200 to 144000 ticks in bountyPollTicks, which fits
        // comfortably in an int.
        BOUNTY_POLL_MINUTES = b.comment("Minutes entre deux releves de primes (en plus des hausses detectees en direct).")
                .defineInRange("bounty_poll_minutes", 5, 1, 120);
        b.pop();

        b.push("parcels");
        DELIVER_TO_SHIP = b.comment("Les recompenses vont dans la cale du navire du joueur quand il est charge.")
                .define("deliver_to_ship", true);
        BOUNTY_REWARDS = b.comment("Tuer une cible dont la tete est mise a prix (PNJ notoires, "
                        + "joueurs primes) rapporte une part de la prime. Jamais aux pirates, "
                        + "bandits ni revolutionnaires.")
                .define("bounty_rewards", true);
        BOUNTY_REWARD_PERCENT = b.comment("Part de la prime versee (pourcentage).")
                .defineInRange("bounty_reward_percent", 10, 1, 100);
        BOUNTY_REWARD_MAX = b.comment("Plafond d'une recompense (berrys).")
                .defineInRange("bounty_reward_max", 50_000_000L, 1L, 999_999_999L);
        MARINE_PAY = b.comment("Solde des joueurs de la Marine, livree par le courrier.")
                .define("marine_pay", true);
        MARINE_PAY_BASE = b.comment("Solde de base (berrys), multipliee par (rang + 1).")
                .defineInRange("marine_pay_base", 5000L, 0L, 100_000_000L);
        MARINE_PAY_DAYS = b.comment("Jours de jeu entre deux soldes.")
                .defineInRange("marine_pay_days", 7, 1, 100);
        b.pop();

        b.push("bird");
        SPAWN_DISTANCE = b.comment("Distance (blocs) a laquelle le News Coo apparait avant de rejoindre le joueur.")
                .defineInRange("spawn_distance", 24, 8, 64);
        HAND_OVER_SECONDS = b.comment("Secondes d'attente devant le joueur avant de deposer la livraison tout seul.")
                .defineInRange("hand_over_seconds", 10, 2, 60);
        BIRD_TIMEOUT_SECONDS = b.comment("Duree de vie maximale d'un oiseau (la livraison est alors deposee directement).")
                .defineInRange("bird_timeout_seconds", 60, 20, 300);
        b.pop();

        // This must follow the last pop so that all four sections are closed when the spec is
        // built.
        SPEC = b.build();
    }

    private NewsConfig()
    {
    }

    /**
     * Returns the fallback in two cases: when SPEC.isLoaded() is false, and when get() throws
     * IllegalStateException. Each fallback passed by the getters repeats the default given in the
     * static block, so changing a default means changing both places or early reads will disagree
     * with loaded ones.
     */
    private static <T> T safe(ForgeConfigSpec.ConfigValue<T> value, T fallback)
    {
        try { return SPEC.isLoaded() ? value.get() : fallback; }
        catch (IllegalStateException e) { return fallback; }
    }

    public static boolean enabled()
    {
        // The && short-circuits, so the game rule is only consulted when the config toggle is
        // true. Before load, the config side counts as true and the game rule alone decides.
        return safe(ENABLED, true) && RTLGameRules.on(RTLGameRules.NEWS_COO);
    }

    public static boolean dailyEdition()
    {
        return safe(DAILY_EDITION, true) && RTLGameRules.on(RTLGameRules.DAILY_NEWSPAPER);
    }

    /**
     * For example, an unloaded spec yields 6, the same value as the configured default.
     */
    public static int editionHour() { return safe(EDITION_HOUR, 6); }

    public static boolean editionForEveryone() { return safe(EDITION_FOR_EVERYONE, false); }

    public static boolean quietEditions() { return safe(QUIET_EDITIONS, false); }

    public static boolean extraEditions() { return safe(EXTRA_EDITIONS, true); }

    public static double packageChance() { return safe(PACKAGE_CHANCE, 0.2D); }

    public static boolean wantedPosters()
    {
        return safe(WANTED_POSTERS, true) && RTLGameRules.on(RTLGameRules.WANTED_POSTERS);
    }

    public static long wantedThreshold() { return safe(WANTED_THRESHOLD, 10_000_000L); }

    public static boolean wantedToAll() { return safe(WANTED_TO_ALL, true); }

    /**
     * Minutes become ticks by multiplying by 60 seconds and 20 ticks per second. With the default
     * of 5 minutes, this gives 5 * 60 * 20 = 6000 ticks.
     */
    public static int bountyPollTicks() { return safe(BOUNTY_POLL_MINUTES, 5) * 60 * 20; }

    public static boolean deliverToShip()
    {
        // As with enabled, both the config value and the DELIVER_TO_SHIP game rule must be on.
        return safe(DELIVER_TO_SHIP, true) && RTLGameRules.on(RTLGameRules.DELIVER_TO_SHIP);
    }

    public static boolean bountyRewards() { return safe(BOUNTY_REWARDS, true); }

    /**
     * This is a whole percentage from 1 to 100, not a fraction; the caller has to divide it by
     * 100.
     */
    public static int bountyRewardPercent() { return safe(BOUNTY_REWARD_PERCENT, 10); }

    public static long bountyRewardMax() { return safe(BOUNTY_REWARD_MAX, 50_000_000L); }

    public static boolean marinePay() { return safe(MARINE_PAY, true); }

    public static long marinePayBase() { return safe(MARINE_PAY_BASE, 5000L); }

    public static int marinePayDays() { return safe(MARINE_PAY_DAYS, 7); }

    public static int spawnDistance() { return safe(SPAWN_DISTANCE, 24); }

    /**
     * The default of 10 seconds gives 200 ticks, and the allowed range of 2 to 60 seconds gives 40
     * to 1200 ticks.
     */
    public static int handOverTicks() { return safe(HAND_OVER_SECONDS, 10) * 20; }

    /**
     * The default of 60 seconds gives 1200 ticks, and the allowed range of 20 to 300 seconds gives
     * 400 to 6000 ticks.
     */
    public static int birdTimeoutTicks() { return safe(BIRD_TIMEOUT_SECONDS, 60) * 20; }
}
