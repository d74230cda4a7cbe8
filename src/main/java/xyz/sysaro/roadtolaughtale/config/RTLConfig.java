/*
 * Declares the addon's Forge common config and reads it back through static getters. The static
 * block builds the spec and the private Common holder together; each getter goes through safe(),
 * which returns a hard-coded default whenever the spec is not loaded or a read throws. Several
 * getters combine the config value with an RTLGameRules lookup, either by AND, by multiplying, or
 * by letting a game rule replace it. Entity ids from the config are looked up in the Forge entity
 * registry, with fallback to the addon's own entities. Island placement values are packed into the
 * IslandSettings and StorySettings records, and parseXZ turns their "x,z" strings into
 * coordinates.
 */
package xyz.sysaro.roadtolaughtale.config;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.commons.lang3.tuple.Pair;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;

/**
 * Les quelques choix de l'addon.
 *
 * Le gardien des Road Poneglyphs peut demander un ennemi d'un autre mod
 * (Mine Piece, par exemple) : on met son identifiant. Si le mod n'est pas
 * là, l'entité n'existe pas et on retombe sur le gardien maison, sans crash.
 */
public final class RTLConfig {

    /**
     * The spec handed to Forge for registration; isLoaded() on it is the single switch every
     * getter uses to choose between live values and defaults.
     */
    public static final ForgeConfigSpec SPEC;
    /**
     * Holds the ConfigValue handles; it is only read through safe(), never exposed, so callers
     * always get plain values.
     */
    private static final Common COMMON;

    static {
        // configure runs the Common constructor against a fresh builder and returns both the
        // holder and the built spec, so the handles in COMMON belong to exactly this SPEC.
        Pair<Common, ForgeConfigSpec> pair = new ForgeConfigSpec.Builder().configure(Common::new);
        COMMON = pair.getLeft();
        SPEC = pair.getRight();
    }

    /** Filet de sécurité quand la config n'a pas encore été chargée. */
    private static final IslandSettings DEFAULT_ISLANDS = new IslandSettings(
            IslandMode.UNIQUE, 9000, 14000, 2048, 0.35D, 90, "", "", "", "", "");

    /** Les ids déjà signalés dans le log (avertir, pas inonder). */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * Static access only; no instances.
     */
    private RTLConfig() {
    }

    /**
     * Declaring every option happens in the constructor below; the order of the builder calls
     * there fixes the layout of the generated config file and its section paths.
     */
    private static final class Common {

        /**
         * One string entry per Road Poneglyph, filled by iterating RoadPoneglyph.ALL; an EnumMap
         * returns null for a constant that was not put, which safe() turns into its fallback.
         */
        private final Map<RoadPoneglyph, ForgeConfigSpec.ConfigValue<String>> guardians = new EnumMap<>(RoadPoneglyph.class);
        private final ForgeConfigSpec.ConfigValue<String> rogerEntity;
        private final ForgeConfigSpec.IntValue guardianCount;
        private final ForgeConfigSpec.BooleanValue spawnRoadIslands;
        private final ForgeConfigSpec.IntValue oceanPercent;
        private final ForgeConfigSpec.IntValue seaMargin;
        private final ForgeConfigSpec.BooleanValue spawnLorePoneglyphs;
        private final ForgeConfigSpec.BooleanValue spawnOhara;
        private final ForgeConfigSpec.BooleanValue redLine;
        private final ForgeConfigSpec.BooleanValue animeIslands;

        private final ForgeConfigSpec.BooleanValue oneKing;
        private final ForgeConfigSpec.BooleanValue worldGovernment;
        private final ForgeConfigSpec.BooleanValue busterCall;
        private final ForgeConfigSpec.LongValue bountyLore;
        private final ForgeConfigSpec.LongValue bountyRoad;
        private final ForgeConfigSpec.IntValue huntMinutes;

        private final ForgeConfigSpec.ConfigValue<String> islandMode;
        private final ForgeConfigSpec.IntValue islandMinDistance;
        private final ForgeConfigSpec.IntValue islandMaxDistance;
        private final ForgeConfigSpec.IntValue islandRegionSize;
        private final ForgeConfigSpec.DoubleValue islandChance;
        private final ForgeConfigSpec.IntValue islandRadius;
        /**
         * Same shape as guardians but under the islands section, one "x,z" string per Road
         * Poneglyph keyed by road.getId().
         */
        private final Map<RoadPoneglyph, ForgeConfigSpec.ConfigValue<String>> fixedIslands = new EnumMap<>(RoadPoneglyph.class);
        private final ForgeConfigSpec.ConfigValue<String> fixedOhara;
        private final ForgeConfigSpec.DoubleValue loreChance;
        private final ForgeConfigSpec.BooleanValue scatteredLore;

        private final ForgeConfigSpec.BooleanValue storyEnabled;
        private final ForgeConfigSpec.ConfigValue<String> storyMode;
        /**
         * storyMin, storyMax and storyFixed are filled in the same loops over StoryIsland.ALL, so
         * each island has all three entries once the constructor has run.
         */
        private final Map<StoryIsland, ForgeConfigSpec.IntValue> storyMin = new EnumMap<>(StoryIsland.class);
        private final Map<StoryIsland, ForgeConfigSpec.IntValue> storyMax = new EnumMap<>(StoryIsland.class);
        private final Map<StoryIsland, ForgeConfigSpec.ConfigValue<String>> storyFixed = new EnumMap<>(StoryIsland.class);
        private final ForgeConfigSpec.IntValue storyVillagers;
        private final ForgeConfigSpec.IntValue sabaodyPirates;

        private final ForgeConfigSpec.IntValue piratesPerIsland;
        private final ForgeConfigSpec.ConfigValue<String> pirateCaptain;
        private final ForgeConfigSpec.ConfigValue<String> pirateGrunt;
        private final ForgeConfigSpec.ConfigValue<String> pirateBrute;
        private final ForgeConfigSpec.ConfigValue<String> posePrecision;

        private final ForgeConfigSpec.BooleanValue campaignEnabled;
        private final ForgeConfigSpec.BooleanValue requireFullCampaign;
        private final ForgeConfigSpec.IntValue loreRequiredForRoads;
        private final ForgeConfigSpec.DoubleValue campaignMaterials;
        private final ForgeConfigSpec.DoubleValue campaignKills;
        private final ForgeConfigSpec.DoubleValue campaignRewards;
        private final ForgeConfigSpec.LongValue coatingPrice;
        private final ForgeConfigSpec.BooleanValue spawnStoryNpcs;
        private final ForgeConfigSpec.IntValue npcRespawnMinutes;
        private final ForgeConfigSpec.BooleanValue campaignStarterItems;

        /**
         * Each push opens a named section and each pop closes it, so every push must be matched by
         * a pop before the next section; keys such as "mode", "enabled" or "ohara" repeat across
         * sections without clashing because their full paths differ.
         */
        private Common(ForgeConfigSpec.Builder b) {
            b.comment(
                    "Qui garde les steles rouges.",
                    "Laisse vide pour le Gardien de pierre de l'addon.",
                    "Sinon mets un identifiant d'entite. Si le mod n'est pas installe,",
                    "on retombe automatiquement sur le gardien maison.",
                    "",
                    "Exemples avec Mine Piece :",
                    "  wano       = \"minepiece:kaidou\"",
                    "  whole_cake = \"minepiece:charlotte_linlin\"",
                    "  elbaph     = \"minepiece:shanks_four_emperors\"",
                    "  zou        = \"minepiece:jack\""
            ).push("guardians");

            // Key names come from road.getId(), so an empty default string means "use the built-in
            // guardian" as resolved in guardianFor.
            for (RoadPoneglyph road : RoadPoneglyph.ALL) {
                guardians.put(road, b.comment("Gardien de la stele " + road.getId())
                        .define(road.getId(), ""));
            }

            // Range 1 to 8; values outside it are rejected by the spec's range check, so
            // guardianCount() never sees zero.
            guardianCount = b
                    .comment("Nombre de gardiens par ile.")
                    .defineInRange("count", 1, 1, 8);

            b.pop();

            b.comment("Le boss de Laugh Tale.").push("laugh_tale");

            rogerEntity = b
                    .comment(
                            "Entite utilisee comme Gol D. Roger au sommet de Laugh Tale.",
                            "Vide = le Roger de l'addon (600 PV, 3 phases, barre de boss).",
                            "Avec Mine Piece installe : \"minepiece:gol_d_roger\""
                    )
                    .define("boss_entity", "");

            b.pop();

            b.comment("Generation du monde.").push("worldgen");

            // The spec accepts 0 to 100; oceanPercent() returns the stored value as is, without
            // narrowing it to the 40 to 95 band the file comment describes.
            oceanPercent = b.comment(
                            "Part de mer de l'overworld des NOUVEAUX mondes, en % (defaut 70).",
                            "0 = terrain vanilla ; sinon de 40 a 95 (plus bas ou plus haut est ramene dans",
                            "la plage). La gamerule rtlOceanPercent l'emporte si elle a ete changee a la",
                            "creation du monde. La valeur est ensuite verrouillee par monde : un monde deja",
                            "cree ne change pas (voir /rtl ocean relock). Sans effet avec ompworld.")
                    .defineInRange("ocean_percent", 70, 0, 100);

            spawnRoadIslands = b.comment("Generer les iles des Road Poneglyphs.")
                    .define("road_islands", true);

            spawnLorePoneglyphs = b.comment("Generer les Poneglyphs d'histoire un peu partout.")
                    .define("lore_poneglyphs", true);

            redLine = b
                    .comment(
                            "Dresser la Red Line dans les NOUVEAUX mondes : un mur de roche rouge qui fait le",
                            "tour du monde juste avant les iles des Road Poneglyphs (islands.min_distance),",
                            "avec quatre passages sous-marins aux points cardinaux. Verrouille a la creation",
                            "du monde : un monde deja cree ne change pas. Sans effet avec ompworld."
                    )
                    .define("red_line", true);

            animeIslands = b
                    .comment(
                            "Generer les iles de l'anime dans les NOUVEAUX mondes : Dawn Island, Shells Town, le Baratie,",
                            "Drum, Little Garden, Marineford, Dressrosa, Punk Hazard... (une vingtaine), chacune avec son",
                            "relief, son monument, son village, ses habitants et son histoire. Verrouille a la creation",
                            "du monde : un monde deja cree ne change pas. Sans effet avec ompworld (sa carte les a deja).")
                    .define("anime_islands", true);

            spawnOhara = b
                    .comment(
                            "Generer Ohara, l'ile brulee. Une seule par monde,",
                            "a 2600-3800 blocs du spawn, position tiree de la graine",
                            "(ou imposee par islands.ohara), jamais sur une autre ile."
                    )
                    .define("ohara", true);

            scatteredLore = b
                    .comment(
                            "Poser des steles d'histoire dispersees un peu partout dans le monde.",
                            "Ce sont des copies en plus : les iles de l'histoire ([story_islands]) et Ohara",
                            "portent deja la plupart des 8 textes. Les textes qu'aucune ile ne porte",
                            "sortent plus souvent sur ces steles dispersees."
                    )
                    .define("scattered_lore_poneglyphs", true);

            loreChance = b
                    .comment(
                            "Probabilite qu'une stele d'histoire dispersee soit vraiment posee la ou la",
                            "generation en prevoit une. 1.0 = la frequence d'origine, 0.35 = defaut (rares)."
                    )
                    .defineInRange("lore_poneglyph_chance", 0.35D, 0D, 1D);

            b.pop();

            b.comment(
                    "Les iles des Road Poneglyphs.",
                    "ATTENTION : changer ces reglages sur un monde deja explore deplace les iles",
                    "(celles deja generees restent en place, les nouvelles n'apparaissent que",
                    "dans les chunks pas encore generes)."
            ).push("islands");

            // The validator accepts the three words in any letter case; islandMode() lowercases
            // before matching, so "Fixed" and "fixed" behave the same.
            islandMode = b
                    .comment(
                            "Placement des iles :",
                            "  unique    = une seule ile par Road Poneglyph et par monde (4 en tout, comme",
                            "              dans l'anime), chacune dans une direction differente, entre",
                            "              min_distance et max_distance du centre du monde. Defaut.",
                            "              Par defaut 9000-14000 : loin apres les iles de l'histoire ([story_islands]).",
                            "  scattered = une grille de regions (region_size) ; chaque region a 'chance'",
                            "              de porter une ile, il y a donc plusieurs iles de chaque type.",
                            "  fixed     = coordonnees donnees ci-dessous (zou, whole_cake, wano, elbaph) ;",
                            "              une ile laissee vide est placee comme en mode unique."
                    )
                    .define("mode", "unique",
                            o -> o instanceof String s
                                    && (s.equalsIgnoreCase("unique")
                                    || s.equalsIgnoreCase("scattered")
                                    || s.equalsIgnoreCase("fixed")));

            islandMinDistance = b
                    .comment(
                            "Distance minimale entre le centre du monde (0, 0) et une ile.",
                            "En mode scattered : aucune ile plus pres que ca."
                    )
                    .defineInRange("min_distance", 9000, 0, 1000000);

            // The lower bound here is only 500; the rule that max is at least min + 500 is applied
            // later in islands(), not by the spec.
            islandMaxDistance = b
                    .comment(
                            "Distance maximale (mode unique, et iles non fixees du mode fixed).",
                            "Toujours au moins min_distance + 500."
                    )
                    .defineInRange("max_distance", 14000, 500, 1000000);

            islandRegionSize = b
                    .comment("Mode scattered : cote d'une region, en blocs. Une ile au plus par region.")
                    .defineInRange("region_size", 2048, 512, 65536);

            islandChance = b
                    .comment("Mode scattered : probabilite qu'une region porte une ile.")
                    .defineInRange("chance", 0.35D, 0D, 1D);

            islandRadius = b
                    .comment("Rayon d'une ile, en blocs, plage comprise (90 = 180 blocs de large).")
                    .defineInRange("island_radius", 90, 50, 140);

            seaMargin = b
                    .comment(
                            "Mer libre exigee autour de chaque ile de l'addon (iles rouges, iles de",
                            "l'histoire, Ohara), en blocs, en plus de son rayon : tout le disque doit etre",
                            "en biome d'ocean (pas un lac, pas un bras de mer entre deux terres).",
                            "Nouveaux mondes seulement (les anciens gardent l'ancien placement)."
                    )
                    .defineInRange("sea_margin", 120, 0, 400);

            // The fixed-coordinate keys share their names with the guardian keys but live under
            // the islands section, so both sets coexist.
            for (RoadPoneglyph road : RoadPoneglyph.ALL) {
                fixedIslands.put(road, b
                        .comment(
                                "Mode fixed : centre de l'ile " + road.getId() + ", sous la forme \"x,z\".",
                                "Vide = placement automatique. Pas de verification de l'ocean : si c'est sur",
                                "la terre ferme, l'ile est posee quand meme (avec un avertissement dans le log)."
                        )
                        .define(road.getId(), ""));
            }

            // Unlike the per-road entries, this one is read by fixedOharaXZ() without checking the
            // mode, so it applies in every placement mode.
            fixedOhara = b
                    .comment("Centre d'Ohara, sous la forme \"x,z\" (tous les modes). Vide = tire de la graine.")
                    .define("ohara", "");

            piratesPerIsland = b
                    .comment(
                            "Pirates de Mine Mine no Mi installes dans les camps de chaque ile,",
                            "sans compter le capitaine. 0 = pas de pirates."
                    )
                    .defineInRange("pirates_per_island", 10, 0, 40);

            pirateCaptain = b
                    .comment("Le capitaine qui garde l'approche de la stele. Vide = pas de capitaine.")
                    .define("pirate_captain", "mineminenomi:pirate_notorious_captain");

            pirateGrunt = b
                    .comment("Les pirates de base des camps. Si l'entite n'existe pas : pas de pirates.")
                    .define("pirate_grunt", "mineminenomi:pirate_grunt");

            pirateBrute = b
                    .comment("Un pirate sur quatre est une brute. Vide ou absente : un pirate de base a la place.")
                    .define("pirate_brute", "mineminenomi:pirate_brute");

            // Only "precise" changes behaviour in eternalPosePrecise(); any other accepted value,
            // including "vague", gives the vague reading.
            posePrecision = b
                    .comment(
                            "Ce que dit l'Eternal Pose :",
                            "  vague   = une direction parmi 8, sans distance ; a moins de 1500 blocs,",
                            "            l'aiguille dit si tu te rapproches ou si tu t'eloignes. Defaut.",
                            "  precise = la direction et la distance approximative en blocs."
                    )
                    .define("eternal_pose_precision", "vague",
                            o -> o instanceof String s
                                    && (s.equalsIgnoreCase("vague") || s.equalsIgnoreCase("precise")));

            b.pop();

            b.comment(
                    "Les iles de l'histoire, avant les Road Poneglyphs : Water 7 (l'ile de Franky),",
                    "Alabasta, Skypiea (dans le ciel), l'archipel Sabaody et l'ile des Hommes-Poissons",
                    "(sous la mer, a cote de Sabaody). Une seule de chaque par monde, en pleine mer,",
                    "chacune dans sa direction, de plus en plus loin du spawn.",
                    "ATTENTION : changer ces reglages sur un monde deja explore deplace les iles."
            ).push("story_islands");

            storyEnabled = b.comment("Generer les iles de l'histoire.").define("enabled", true);

            storyMode = b
                    .comment(
                            "Placement :",
                            "  unique = position tiree de la graine, entre <ile>_min_distance et <ile>_max_distance",
                            "           du centre du monde (0, 0). Defaut.",
                            "  fixed  = coordonnees donnees ci-dessous (\"x,z\") ; une ile laissee vide est placee",
                            "           comme en mode unique. Pas de verification de l'ocean."
                    )
                    .define("mode", "unique",
                            o -> o instanceof String s
                                    && (s.equalsIgnoreCase("unique") || s.equalsIgnoreCase("fixed")));

            // Fishman Island and Enies Lobby get different wording and, for Fishman Island,
            // different key names ("fishman_island_gap_min/max") instead of "<id>_min_distance";
            // every other island uses the id-based names.
            for (StoryIsland island : StoryIsland.ALL) {
                boolean fishman = island == StoryIsland.FISHMAN_ISLAND;
                String what = fishman
                        ? "Ecart entre la cote de Sabaody et le bord de l'ile des Hommes-Poissons"
                        : island == StoryIsland.ENIES_LOBBY
                        ? "Distance entre les centres de Water 7 et d'Enies Lobby"
                        : "Distance au centre du monde de l'ile " + island.getId();
                // Defaults come from defaultStoryMin/defaultStoryMax, the same methods
                // storyIslands() uses when the spec is not loaded, so file defaults and unloaded
                // fallbacks stay equal.
                storyMin.put(island, b
                        .comment(what + " : minimum.")
                        .defineInRange(fishman ? "fishman_island_gap_min" : island.getId() + "_min_distance",
                                defaultStoryMin(island), 0, 1000000));
                // The spec allows max below min; StorySettings.max() lifts it to at least min + 50
                // when read.
                storyMax.put(island, b
                        .comment(what + " : maximum (au moins minimum + 50).")
                        .defineInRange(fishman ? "fishman_island_gap_max" : island.getId() + "_max_distance",
                                defaultStoryMax(island), 0, 1000000));
            }

            // A second loop, so all min and max entries are written before the fixed coordinates
            // in the generated file.
            for (StoryIsland island : StoryIsland.ALL) {
                storyFixed.put(island, b
                        .comment("Mode fixed : centre de l'ile " + island.getId() + ", \"x,z\". Vide = automatique.")
                        .define(island.getId(), ""));
            }

            storyVillagers = b
                    .comment("Villageois poses a Water 7 et a Alabasta (chacune). 0 = aucun.")
                    .defineInRange("villagers_per_town", 6, 0, 24);

            sabaodyPirates = b
                    .comment("Pirates (Mine Mine no Mi, voir islands.pirate_grunt) de passage a Sabaody. 0 = aucun.")
                    .defineInRange("sabaody_pirates", 4, 0, 16);

            b.pop();

            b.comment("L'histoire elle-meme.").push("story");

            oneKing = b
                    .comment(
                            "Un seul Roi des Pirates par serveur : le premier equipage arrive",
                            "prend le titre, les suivants gardent leur One Piece mais pas la couronne.",
                            "Mets false si tu veux que chaque equipage puisse etre couronne."
                    )
                    .define("one_king_per_server", true);

            b.pop();

            b.comment(
                    "Lire un Poneglyph est un crime capital.",
                    "Le Gouvernement Mondial fait monter ta prime et envoie des patrouilles.",
                    "Les soldats sont ceux de Mine Mine no Mi."
            ).push("world_government");

            // The bounty ranges are longs because the upper bound of 100,000,000,000 does not fit
            // in an int.
            worldGovernment = b.comment("Activer la traque et la montee de prime.").define("enabled", true);
            bountyLore = b.comment("Prime ajoutee par stele d'histoire relevee.").defineInRange("bounty_per_lore_stone", 5_000_000L, 0L, 100_000_000_000L);
            bountyRoad = b.comment("Prime ajoutee par Road Poneglyph releve.").defineInRange("bounty_per_road_stone", 50_000_000L, 0L, 100_000_000_000L);
            huntMinutes = b.comment("Minutes entre deux patrouilles pour un meme joueur.").defineInRange("hunt_interval_minutes", 6, 1, 120);
            busterCall = b.comment("Declencher un Buster Call quand les huit steles d'histoire sont relevees.").define("buster_call", true);

            b.pop();

            b.comment(
                    "La longue campagne, avant les Road Poneglyphs : prologue, Water 7, Alabasta,",
                    "Skypiea, Ohara, Sabaody et l'ile des Hommes-Poissons, avec leurs PNJ et une",
                    "trentaine de quetes. Il faut les iles de l'histoire ([story_islands]) : sans elles",
                    "(ou avec ompworld) la campagne se coupe toute seule et l'ancien fonctionnement revient."
            ).push("campaign");

            // Only the config half of the switch; campaignEnabled() also requires the CAMPAIGN
            // game rule.
            campaignEnabled = b
                    .comment(
                            "Activer la campagne. false = l'ancien fonctionnement (3 steles bleues suffisent",
                            "pour lire les rouges, le Log Pose Rouge marche des qu'il est forge)."
                    )
                    .define("enabled", true);

            requireFullCampaign = b
                    .comment(
                            "Le Log Pose Rouge ne s'ouvre qu'une fois les actes 0 a 6 termines",
                            "(prologue -> ile des Hommes-Poissons)."
                    )
                    .define("require_full_campaign", true);

            loreRequiredForRoads = b
                    .comment(
                            "Steles d'histoire a avoir relevees pour lire les Road Poneglyphs (il faut aussi",
                            "avoir termine l'acte d'Ohara)."
                    )
                    .defineInRange("lore_required_for_roads", 6, 1, 8);

            campaignMaterials = b
                    .comment("Multiplicateur des materiaux demandes par les PNJ (bois, fer, pain...).")
                    .defineInRange("material_multiplier", 1.0D, 0.1D, 10.0D);

            campaignKills = b
                    .comment("Multiplicateur du nombre d'ennemis a vaincre dans les quetes de combat.")
                    .defineInRange("kill_multiplier", 1.0D, 0.1D, 10.0D);

            campaignRewards = b
                    .comment("Multiplicateur des recompenses des quetes de la campagne (berrys, prime, doriki).")
                    .defineInRange("reward_multiplier", 1.0D, 0.0D, 100.0D);

            coatingPrice = b
                    .comment("Prix de l'enrobage du navire a Sabaody, en berrys.")
                    .defineInRange("coating_price", 2_000_000L, 0L, 1_000_000_000L);

            spawnStoryNpcs = b
                    .comment("Faire apparaitre les PNJ (Iceburg, Vivi, Rayleigh...) quand un joueur arrive sur leur ile.")
                    .define("spawn_npcs", true);

            npcRespawnMinutes = b
                    .comment("Un PNJ tue (ou disparu) revient apres ce nombre de minutes.")
                    .defineInRange("npc_respawn_minutes", 10, 1, 1440);

            campaignStarterItems = b
                    .comment("Donner le carnet de l'historien et le Log Pose au prologue.")
                    .define("starter_items", true);

            b.pop();
        }
    }

    /* ---------------------------------------------------- gardiens */

    /** Le type d'entité qui garde cette stele, ou l'entité maison si rien n'est choisi. */
    public static EntityType<?> guardianFor(RoadPoneglyph road) {
        // resolve returns null for a blank, malformed or unregistered id, and in each of those
        // cases the addon's own guardian is used, so the result is never null as long as
        // PONEGLYPH_GUARDIAN is registered.
        EntityType<?> custom = resolve(safe(COMMON.guardians.get(road), ""));

        return custom != null ? custom : RTLEntities.PONEGLYPH_GUARDIAN.get();
    }

    /**
     * Same fallback rule as guardianFor, with the addon's Roger entity as the default.
     */
    public static EntityType<?> rogerEntity() {
        EntityType<?> custom = resolve(safe(COMMON.rogerEntity, ""));

        return custom != null ? custom : RTLEntities.GOL_D_ROGER.get();
    }

    public static int guardianCount() {
        return safe(COMMON.guardianCount, 1);
    }

    /** Part de mer configurée, en pourcentage (défaut 70, 0 = terrain vanilla). */
    public static int oceanPercent() {
        return safe(COMMON.oceanPercent, 70);
    }

    /** Mer libre exigée autour de chaque île de l'addon, en blocs (défaut 120). */
    public static int seaMargin() {
        return safe(COMMON.seaMargin, 120);
    }

    public static boolean spawnRoadIslands() {
        return safe(COMMON.spawnRoadIslands, true);
    }

    public static boolean spawnLorePoneglyphs() {
        return safe(COMMON.spawnLorePoneglyphs, true);
    }

    public static boolean worldGovernmentEnabled() {
        // Both the config flag and the WORLD_GOVERNMENT game rule must be on; the same AND pattern
        // is used for Buster Call, one king, the campaign, the full-campaign requirement and story
        // NPCs.
        return safe(COMMON.worldGovernment, true) && RTLGameRules.on(RTLGameRules.WORLD_GOVERNMENT);
    }

    public static boolean busterCallEnabled() {
        return safe(COMMON.busterCall, true) && RTLGameRules.on(RTLGameRules.BUSTER_CALL);
    }

    public static long bountyPerLoreStone() {
        // A game-rule value, when present, replaces the config bounty instead of multiplying it;
        // see overrideMillions.
        return overrideMillions(RTLGameRules.BOUNTY_PER_LORE_STONE, safe(COMMON.bountyLore, 5_000_000L));
    }

    public static long bountyPerRoadStone() {
        return overrideMillions(RTLGameRules.BOUNTY_PER_ROAD_STONE, safe(COMMON.bountyRoad, 50_000_000L));
    }

    public static boolean redLine() {
        return safe(COMMON.redLine, true);
    }

    public static boolean animeIslands() {
        return safe(COMMON.animeIslands, true);
    }

    public static boolean spawnOhara() {
        return safe(COMMON.spawnOhara, true);
    }

    public static boolean oneKingPerServer() {
        return safe(COMMON.oneKing, true) && RTLGameRules.on(RTLGameRules.ONE_KING_PER_SERVER);
    }

    public static int huntIntervalTicks() {
        // The game rule may replace the configured minutes; Math.max then keeps the result at one
        // minute or more, so a zero or negative override cannot produce a zero interval.
        int minutes = RTLGameRules.override(RTLGameRules.HUNT_INTERVAL_MINUTES, safe(COMMON.huntMinutes, 6));

        // Converts minutes to ticks at 20 ticks per second: the default 6 minutes gives 6 × 60 ×
        // 20 = 7200 ticks.
        return Math.max(1, minutes) * 60 * 20;
    }

    /**
     * The game rule stores whole millions of berrys while the config stores berrys; a negative
     * value read means the config value stands, otherwise e.g. 20 becomes 20,000,000.
     */
    private static long overrideMillions(GameRules.Key<GameRules.IntegerValue> key, long config) {
        int millions = RTLGameRules.intValue(null, key, -1);

        // The cast to long before multiplying keeps large rule values from overflowing int
        // arithmetic.
        return millions < 0 ? config : (long) millions * 1_000_000L;
    }

    public static boolean campaignEnabled() {
        return safe(COMMON.campaignEnabled, true) && RTLGameRules.on(RTLGameRules.CAMPAIGN);
    }

    public static boolean requireFullCampaign() {
        return safe(COMMON.requireFullCampaign, true) && RTLGameRules.on(RTLGameRules.REQUIRE_FULL_CAMPAIGN);
    }

    public static int loreRequiredForRoads() {
        // The game rule may replace the configured count, and the result then goes through
        // Mth.m_14045_ with the bounds 1 and 8, the same bounds as the config range.
        return Mth.m_14045_(RTLGameRules.override(RTLGameRules.LORE_REQUIRED_FOR_ROADS, safe(COMMON.loreRequiredForRoads, 6)), 1, 8);
    }

    public static double campaignMaterials() {
        // The three campaign multipliers scale the config value by the game rule's factor, e.g. a
        // config of 2.0 and a factor of 1.5 give 3.0.
        return safe(COMMON.campaignMaterials, 1.0D) * RTLGameRules.factor(RTLGameRules.MATERIAL_MULTIPLIER);
    }

    public static double campaignKills() {
        return safe(COMMON.campaignKills, 1.0D) * RTLGameRules.factor(RTLGameRules.KILL_MULTIPLIER);
    }

    public static double campaignRewards() {
        return safe(COMMON.campaignRewards, 1.0D) * RTLGameRules.factor(RTLGameRules.REWARD_MULTIPLIER);
    }

    public static long coatingPrice() {
        return safe(COMMON.coatingPrice, 2_000_000L);
    }

    public static boolean spawnStoryNpcs() {
        return safe(COMMON.spawnStoryNpcs, true) && RTLGameRules.on(RTLGameRules.SPAWN_STORY_NPCS);
    }

    public static int npcRespawnMinutes() {
        return safe(COMMON.npcRespawnMinutes, 10);
    }

    public static boolean campaignStarterItems() {
        return safe(COMMON.campaignStarterItems, true);
    }

    /* ------------------------------------------------------- îles */

    public enum IslandMode {UNIQUE, SCATTERED, FIXED}

    /**
     * A snapshot of Road Poneglyph island placement taken by islands(); distances already include
     * the wide-seas scaling and max already respects min + 500.
     */
    public record IslandSettings(
            IslandMode mode,
            int minDistance,
            int maxDistance,
            int regionSize,
            double chance,
            int radius,
            String fixedZou,
            String fixedWholeCake,
            String fixedWano,
            String fixedElbaph,
            String fixedOhara
    ) {

        /** Coordonnées fixées pour cette île, ou {@code null} en mode automatique. */
        @Nullable
        public int[] fixed(RoadPoneglyph road) {
            // Outside FIXED mode the stored strings are ignored, so stale coordinates in the file
            // have no effect in unique or scattered mode.
            if (mode != IslandMode.FIXED) {
                return null;
            }

            // A switch expression on an enum without a default must cover every constant, so
            // adding a Road Poneglyph requires a new field here and in islands().
            String raw = switch (road) {
                case ZOU -> fixedZou;
                case WHOLE_CAKE -> fixedWholeCake;
                case WANO -> fixedWano;
                case ELBAPH -> fixedElbaph;
            };

            return RTLConfig.parseXZ(raw);
        }

        /** Coordonnées fixées pour Ohara, ou {@code null} si tirée de la graine. */
        @Nullable
        public int[] fixedOharaXZ() {
            // No mode check: an Ohara position is honoured in every mode, and an empty string
            // yields null so the seed decides.
            return RTLConfig.parseXZ(fixedOhara);
        }
    }

    public static IslandSettings islands() {
        // Returns the record built from config defaults before loading; that early return also
        // skips the wide-seas scaling below.
        if (!SPEC.isLoaded()) {
            return DEFAULT_ISLANDS;
        }

        int min = safe(COMMON.islandMinDistance, 9000);
        // Forces a gap of at least 500 blocks: min 9000 with max 9200 gives max 9500.
        int max = Math.max(min + 500, safe(COMMON.islandMaxDistance, 14000));

        /* en mondes larges, les distances sont multipliees par 1.5 */
        if (OceanWorldgen.wideSeas()) {
            // Rounded after scaling, e.g. 9000 becomes 13500 and 14000 becomes 21000; the min +
            // 500 gap therefore grows to at least 750.
            min = (int) Math.round(min * 1.5D);
            max = (int) Math.round(max * 1.5D);
        }

        // The fixed strings are passed raw; parsing and warnings happen only when fixed() or
        // fixedOharaXZ() is called.
        return new IslandSettings(
                islandMode(),
                min,
                max,
                safe(COMMON.islandRegionSize, 2048),
                safe(COMMON.islandChance, 0.35D),
                safe(COMMON.islandRadius, 90),
                safe(COMMON.fixedIslands.get(RoadPoneglyph.ZOU), ""),
                safe(COMMON.fixedIslands.get(RoadPoneglyph.WHOLE_CAKE), ""),
                safe(COMMON.fixedIslands.get(RoadPoneglyph.WANO), ""),
                safe(COMMON.fixedIslands.get(RoadPoneglyph.ELBAPH), ""),
                safe(COMMON.fixedOhara, "")
        );
    }

    public static IslandMode islandMode() {
        String raw = safe(COMMON.islandMode, "unique");
        // Trimming and lowercasing with Locale.ROOT make matching independent of case and
        // surrounding spaces; anything unrecognised, including an empty value, falls to UNIQUE.
        String mode = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);

        return switch (mode) {
            case "scattered" -> IslandMode.SCATTERED;
            case "fixed" -> IslandMode.FIXED;
            default -> IslandMode.UNIQUE;
        };
    }

    public static int islandRadius() {
        return safe(COMMON.islandRadius, 90);
    }

    public static double lorePoneglyphChance() {
        return safe(COMMON.loreChance, 0.35D);
    }

    public static boolean scatteredLorePoneglyphs() {
        // Scattered lore stones need both their own flag and the general lore_poneglyphs flag.
        return safe(COMMON.scatteredLore, true) && spawnLorePoneglyphs();
    }

    public static int piratesPerIsland() {
        return safe(COMMON.piratesPerIsland, 10);
    }

    @Nullable
    public static EntityType<?> pirateCaptain() {
        // Unlike the guardian getters, the three pirate getters return null when the id is blank
        // or not registered, so callers must handle null.
        return resolve(safe(COMMON.pirateCaptain, "mineminenomi:pirate_notorious_captain"));
    }

    @Nullable
    public static EntityType<?> pirateGrunt() {
        return resolve(safe(COMMON.pirateGrunt, "mineminenomi:pirate_grunt"));
    }

    @Nullable
    public static EntityType<?> pirateBrute() {
        return resolve(safe(COMMON.pirateBrute, "mineminenomi:pirate_brute"));
    }

    public static boolean eternalPosePrecise() {
        String raw = safe(COMMON.posePrecision, "vague");

        // Case-insensitive and trimmed, so " PRECISE " counts as precise.
        return raw != null && raw.trim().equalsIgnoreCase("precise");
    }

    /* ---------------------------------------------- iles de l'histoire */

    public record StorySettings(boolean enabled, IslandMode mode, List<Integer> minDistances,
                                List<Integer> maxDistances, List<String> fixed, int villagers,
                                int sabaodyPirates) {

        public int min(StoryIsland island) {
            // Indexing by ordinal relies on storyIslands() having added one entry per island in
            // StoryIsland.ALL order, matching the constants' declaration order.
            return minDistances.get(island.ordinal());
        }

        public int max(StoryIsland island) {
            // Guarantees a band of at least 50 blocks: min 1500 with a stored max of 1520 gives
            // 1550.
            return Math.max(min(island) + 50, maxDistances.get(island.ordinal()));
        }

        @Nullable
        public int[] fixed(StoryIsland island) {
            // Same rule as IslandSettings.fixed: coordinates are ignored unless the story mode is
            // FIXED.
            if (mode != IslandMode.FIXED) {
                return null;
            }

            return RTLConfig.parseXZ(fixed.get(island.ordinal()));
        }
    }

    public static StorySettings storyIslands() {
        // Filled in StoryIsland.ALL order so that StorySettings can read them back by ordinal.
        List<Integer> mins = new ArrayList<>();
        List<Integer> maxs = new ArrayList<>();
        List<String> fixed = new ArrayList<>();
        // Read once so that every value in one snapshot comes from the same side of the loaded
        // check.
        boolean loaded = SPEC.isLoaded();

        for (StoryIsland island : StoryIsland.ALL) {
            mins.add(loaded ? safe(COMMON.storyMin.get(island), defaultStoryMin(island)) : defaultStoryMin(island));
            maxs.add(loaded ? safe(COMMON.storyMax.get(island), defaultStoryMax(island)) : defaultStoryMax(island));
            fixed.add(loaded ? safe(COMMON.storyFixed.get(island), "") : "");
        }

        String rawMode = loaded ? safe(COMMON.storyMode, "unique") : "unique";
        // Only "fixed" (any case, trimmed) selects FIXED; story islands have no scattered mode, so
        // any other value means UNIQUE.
        IslandMode mode = rawMode != null && rawMode.trim().equalsIgnoreCase("fixed") ? IslandMode.FIXED : IslandMode.UNIQUE;

        return new StorySettings(
                !loaded || safe(COMMON.storyEnabled, true),
                mode,
                List.copyOf(mins),
                List.copyOf(maxs),
                List.copyOf(fixed),
                loaded ? safe(COMMON.storyVillagers, 6) : 6,
                loaded ? safe(COMMON.sabaodyPirates, 4) : 4
        );
    }

    /**
     * Exhaustive switch over StoryIsland with no default: a new island constant stops compilation
     * until it gets a value here and in defaultStoryMax. Fishman Island and Enies Lobby values are
     * gaps or offsets, not distances from the world centre.
     */
    public static int defaultStoryMin(StoryIsland island) {
        return switch (island) {
            case WATER_7 -> 1500;
            case ALABASTA -> 3000;
            case SKYPIEA -> 4500;
            case SABAODY -> 6500;
            case FISHMAN_ISLAND -> 150;
            case ENIES_LOBBY -> 600;
        };
    }

    /**
     * Each default max is above its default min, so StorySettings.max() keeps these values as they
     * are.
     */
    public static int defaultStoryMax(StoryIsland island) {
        return switch (island) {
            case WATER_7 -> 2500;
            case ALABASTA -> 4500;
            case SKYPIEA -> 6000;
            case ENIES_LOBBY -> 900;
            case SABAODY -> 8000;
            case FISHMAN_ISLAND -> 300;
        };
    }

    /** {@code null} si la chaine ne contient pas deux nombres lisibles "x,z". */
    @Nullable
    public static int[] parseXZ(@Nullable String raw) {
        // Blank or null means "automatic placement" and returns null without a warning.
        if (raw == null || raw.isBlank()) {
            return null;
        }

        // Commas, semicolons and whitespace all act as separators, so "100, -200", "100;-200" and
        // "100 -200" each parse to {100, -200}.
        String[] parts = raw.trim().split("[,;\\s]+");

        // Any other count of parts, such as "1,2,3", skips parsing and goes straight to the
        // warning.
        if (parts.length == 2) {
            try {
                // A leading separator such as ",5" splits into "" and "5", and the empty part
                // throws here, so it is reported like any unreadable value.
                return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())};
            } catch (NumberFormatException ignored) {
                /* un avertissement juste en dessous */
            }
        }

        // WARNED.add returns true only the first time a string is seen, so each distinct
        // unreadable value is logged once; the set is shared with resolve.
        if (WARNED.add(raw)) {
            RoadToLaughTale.LOGGER.warn("Coordonnees illisibles dans la config (attendu \"x,z\") : {}", raw);
        }

        return null;
    }

    /**
     * Returns the fallback when the spec is not loaded, and also when reading throws, which
     * includes a null ConfigValue from an EnumMap lookup.
     */
    private static <T> T safe(net.minecraftforge.common.ForgeConfigSpec.ConfigValue<T> value, T fallback) {
        try {
            return SPEC.isLoaded() ? value.get() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /** Permet au code appelant de savoir si un gardien non-maison a été choisi. */
    public static boolean isCustomGuardian(EntityType<?> type, RoadPoneglyph road) {
        // Re-resolves the configured id each call; a configured id that points at the addon's own
        // guardian does not count as custom.
        EntityType<?> custom = resolve(safe(COMMON.guardians.get(road), ""));

        return custom != null && custom == type && custom != RTLEntities.PONEGLYPH_GUARDIAN.get();
    }

    private static EntityType<?> resolve(String id) {
        // Blank ids are the normal "no choice" case and return null without logging.
        if (id == null || id.isBlank()) {
            return null;
        }

        // A null key from ResourceLocation.m_135820_ is treated as a malformed id and logged once
        // as a warning.
        ResourceLocation key = ResourceLocation.m_135820_(id);

        if (key == null) {
            if (WARNED.add(id)) {
                RoadToLaughTale.LOGGER.warn("Identifiant d'entite invalide dans la config : {}", id);
            }

            return null;
        }

        // A well-formed id for an entity that is not registered is logged once at info level and
        // also yields null, which callers turn into the addon's default entity.
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(key)) {
            if (WARNED.add(id)) {
                RoadToLaughTale.LOGGER.info("Entite {} absente, on garde l'entite par defaut de l'addon.", id);
            }

            return null;
        }

        // Reached only after containsKey succeeded, so the lookup returns the registered type for
        // that key.
        return ForgeRegistries.ENTITY_TYPES.getValue(key);
    }
}
