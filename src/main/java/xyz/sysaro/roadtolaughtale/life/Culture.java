/*
 * Island cultures that decide what a settlement trades and who lives there. Story islands and road
 * poneglyphs map to a culture through the two `of` switches, and saved ids map back through byId.
 * composition then walks the culture's roster and repeats its filler cycle to build an ordered
 * list of resident kinds for a requested population. Kinds can be dropped by a predicate, so the
 * list may come out shorter than requested. Every roster has exactly defaultPopulation entries, so
 * the default population is filled by the roster alone when no kind is filtered out.
 */
package xyz.sysaro.roadtolaughtale.life;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;

/**
 * One culture per island: each names its own trade goods, a default
 * population, an ordered roster of resident kinds and a filler cycle used
 * once the roster is exhausted.
 */
public enum Culture {
    WATER_7("water_7", 18),
    ALABASTA("alabasta", 18),
    SKYPIEA("skypiea", 14),
    SABAODY("sabaody", 16),
    FISHMAN_ISLAND("fishman_island", 26),
    ZOU("zou", 12),
    WHOLE_CAKE("whole_cake", 12),
    WANO("wano", 14),
    ELBAPH("elbaph", 6),
    BLUE_SEA("blue_sea", 10),
    KINGDOM("kingdom", 12),
    MARINE_BASE("marine_base", 12),
    PIRATE_HAVEN("pirate_haven", 10),
    MARY_GEOISE("mary_geoise", 14),
    EGGHEAD("egghead", 16);

    /**
     * Cached once because values() builds a new array on each call; byId scans this array.
     */
    public static final Culture[] ALL = values();
    public static final int LINES = 10;

    private final String id;
    /**
     * Equals the length of this culture's roster in every constant, e.g. 26 for FISHMAN_ISLAND, so
     * filler kinds appear only above this count or when kinds are filtered out.
     */
    private final int defaultPopulation;

    Culture(String id, int defaultPopulation) {
        this.id = id;
        this.defaultPopulation = defaultPopulation;
    }

    public String getId() { return id; }

    public int defaultPopulation() { return defaultPopulation; }

    /**
     * The switch has no default, so it must cover every StoryIsland constant to compile.
     * ENIES_LOBBY is the only island mapped to a differently named culture, MARINE_BASE.
     */
    @Nullable
    public static Culture of(StoryIsland island) {
        return switch (island) {
            case WATER_7 -> WATER_7;
            case ALABASTA -> ALABASTA;
            case SKYPIEA -> SKYPIEA;
            case SABAODY -> SABAODY;
            case FISHMAN_ISLAND -> FISHMAN_ISLAND;
            case ENIES_LOBBY -> MARINE_BASE;
        };
    }

    /**
     * Covers every RoadPoneglyph constant without a default. BLUE_SEA, KINGDOM, PIRATE_HAVEN,
     * MARY_GEOISE and EGGHEAD are reached by neither `of` method, only through byId or a direct
     * reference.
     */
    public static Culture of(RoadPoneglyph road) {
        return switch (road) {
            case ZOU -> ZOU;
            case WHOLE_CAKE -> WHOLE_CAKE;
            case WANO -> WANO;
            case ELBAPH -> ELBAPH;
        };
    }

    /**
     * A linear, case-sensitive match on id. An unknown id gives null, and so does a null argument,
     * because equals(null) is false.
     */
    @Nullable
    public static Culture byId(String id) {
        for (Culture culture : ALL) {
            if (culture.id.equals(id)) {
                return culture;
            }
        }
        return null;
    }

    /**
     * A new array is built on each call, so a caller may reorder or overwrite it without affecting
     * other callers. ZOU and WHOLE_CAKE list two goods and every other culture lists three.
     */
    public Good[] goods() {
        return switch (this) {
            case WATER_7 -> new Good[]{Good.COLA, Good.FISH, Good.TIMBER};
            case ALABASTA -> new Good[]{Good.CLOTH, Good.FRUIT, Good.MEAT};
            case SKYPIEA -> new Good[]{Good.DIAL, Good.FRUIT, Good.MEAT};
            case SABAODY -> new Good[]{Good.CORAL, Good.COLA, Good.FISH};
            case FISHMAN_ISLAND -> new Good[]{Good.FISH, Good.CORAL, Good.PEARL};
            case ZOU -> new Good[]{Good.FRUIT, Good.MEAT};
            case WHOLE_CAKE -> new Good[]{Good.CANDY, Good.FRUIT};
            case WANO -> new Good[]{Good.SAKE, Good.RICE, Good.FISH};
            case ELBAPH -> new Good[]{Good.MEAT, Good.TIMBER, Good.SAKE};
            case BLUE_SEA -> new Good[]{Good.FISH, Good.FRUIT, Good.MEAT};
            case KINGDOM -> new Good[]{Good.CLOTH, Good.FRUIT, Good.SAKE};
            case MARINE_BASE -> new Good[]{Good.MEAT, Good.FISH, Good.RICE};
            case PIRATE_HAVEN -> new Good[]{Good.SAKE, Good.MEAT, Good.FISH};
            case MARY_GEOISE -> new Good[]{Good.CLOTH, Good.CANDY, Good.FRUIT};
            case EGGHEAD -> new Good[]{Good.DIAL, Good.COLA, Good.CANDY};
        };
    }

    /** Ordered cultural roster — slots are claimed in this order. */
    private Kind[] roster() {
        // Also rebuilt per call. Repeated kinds weight the population, and the order matters
        // because composition takes a prefix, so the first entries are the ones present even in
        // small populations.
        return switch (this) {
            case WATER_7 -> new Kind[]{Kind.COLA_VENDOR, Kind.SHIPWRIGHT, Kind.SHIPWRIGHT, Kind.W7_FISHER, Kind.W7_CITIZEN, Kind.MARINE, Kind.MARINE, Kind.SHIPWRIGHT, Kind.PIRATE, Kind.W7_CITIZEN, Kind.COLA_VENDOR, Kind.W7_FISHER, Kind.W7_CITIZEN, Kind.SHIPWRIGHT, Kind.PIRATE, Kind.W7_CITIZEN, Kind.W7_CITIZEN, Kind.SHIPWRIGHT};
            case ALABASTA -> new Kind[]{Kind.DESERT_MERCHANT, Kind.DESERT_CITIZEN, Kind.DESERT_CITIZEN, Kind.DESERT_GUARD, Kind.DESERT_GUARD, Kind.DESERT_CITIZEN, Kind.MARINE, Kind.MARINE, Kind.DESERT_MERCHANT, Kind.DESERT_CITIZEN, Kind.PIRATE, Kind.DESERT_GUARD, Kind.DESERT_CITIZEN, Kind.DESERT_CITIZEN, Kind.DESERT_CITIZEN, Kind.DESERT_GUARD, Kind.DESERT_CITIZEN, Kind.DESERT_CITIZEN};
            case SKYPIEA -> new Kind[]{Kind.SKY_MERCHANT, Kind.SKYPIEAN, Kind.SKYPIEAN, Kind.SHANDIA, Kind.SKYPIEAN, Kind.SHANDIA, Kind.SKYPIEAN, Kind.SHANDIA, Kind.SKYPIEAN, Kind.SKYPIEAN, Kind.SHANDIA, Kind.SKYPIEAN, Kind.SKY_MERCHANT, Kind.SHANDIA};
            case SABAODY -> new Kind[]{Kind.BUBBLE_VENDOR, Kind.COATER, Kind.TOURIST, Kind.TOURIST, Kind.MARINE, Kind.MARINE, Kind.COATER, Kind.NOBLE, Kind.PIRATE, Kind.TOURIST, Kind.BUBBLE_VENDOR, Kind.PIRATE, Kind.TOURIST, Kind.COATER, Kind.NOBLE, Kind.TOURIST};
            case FISHMAN_ISLAND -> new Kind[]{Kind.FISHMAN_MERCHANT, Kind.FISHMAN, Kind.MERMAID, Kind.FISHMAN, Kind.MERMAID, Kind.FISHMAN, Kind.MERMAID, Kind.FISHMAN, Kind.MERMAID, Kind.FISHMAN, Kind.MERMAID, Kind.FISHMAN_MERCHANT, Kind.FISHMAN, Kind.MERMAID, Kind.RYUGU_GUARD, Kind.RYUGU_GUARD, Kind.MERMAID_HOSTESS, Kind.FISHMAN_CITIZEN, Kind.PEARL_DIVER, Kind.FISHMAN_CITIZEN, Kind.MERMAID_HOSTESS, Kind.PEARL_DIVER, Kind.FISHMAN_CITIZEN, Kind.RYUGU_GUARD, Kind.FISHMAN_CITIZEN, Kind.RYUGU_GUARD};
            case ZOU -> new Kind[]{Kind.MINK_MERCHANT, Kind.MINK, Kind.MINK, Kind.MINK_GUARD, Kind.MINK, Kind.MINK, Kind.MINK_GUARD, Kind.MINK, Kind.MINK, Kind.MINK, Kind.MINK_MERCHANT, Kind.MINK};
            case WHOLE_CAKE -> new Kind[]{Kind.CANDY_MERCHANT, Kind.CONFECTIONER, Kind.CONFECTIONER, Kind.CHESS_SOLDIER, Kind.CHESS_SOLDIER, Kind.CONFECTIONER, Kind.CHESS_SOLDIER, Kind.CONFECTIONER, Kind.CHESS_SOLDIER, Kind.CONFECTIONER, Kind.CANDY_MERCHANT, Kind.CHESS_SOLDIER};
            case WANO -> new Kind[]{Kind.WANO_MERCHANT, Kind.WANO_TOWNSFOLK, Kind.WANO_TOWNSFOLK, Kind.SAMURAI, Kind.WANO_TOWNSFOLK, Kind.SAMURAI, Kind.NINJA, Kind.WANO_TOWNSFOLK, Kind.WANO_TOWNSFOLK, Kind.SAMURAI, Kind.WANO_TOWNSFOLK, Kind.NINJA, Kind.WANO_MERCHANT, Kind.WANO_TOWNSFOLK};
            case ELBAPH -> new Kind[]{Kind.GIANT_MERCHANT, Kind.GIANT_WARRIOR, Kind.GIANT_VILLAGER, Kind.GIANT_WARRIOR, Kind.GIANT_VILLAGER, Kind.GIANT_WARRIOR};
            case BLUE_SEA -> new Kind[]{Kind.VILLAGE_MERCHANT, Kind.VILLAGER, Kind.VILLAGE_FISHER, Kind.VILLAGER, Kind.VILLAGER, Kind.VILLAGE_FISHER, Kind.MARINE, Kind.VILLAGER, Kind.PIRATE, Kind.VILLAGER};
            case KINGDOM -> new Kind[]{Kind.KINGDOM_MERCHANT, Kind.TOWNSMAN, Kind.ROYAL_GUARD, Kind.KINGDOM_FARMER, Kind.COURT_NOBLE, Kind.ROYAL_GUARD, Kind.TOWNSMAN, Kind.KINGDOM_FARMER, Kind.TOWNSMAN, Kind.KINGDOM_MERCHANT, Kind.COURT_NOBLE, Kind.ROYAL_GUARD};
            case MARINE_BASE -> new Kind[]{Kind.QUARTERMASTER, Kind.BASE_SOLDIER, Kind.BASE_SOLDIER, Kind.BASE_COOK, Kind.BASE_OFFICER, Kind.MARINE, Kind.MARINE, Kind.BASE_SOLDIER, Kind.BASE_COOK, Kind.BASE_SOLDIER, Kind.BASE_OFFICER, Kind.BASE_SOLDIER};
            case PIRATE_HAVEN -> new Kind[]{Kind.TAVERN_KEEPER, Kind.HAVEN_PIRATE, Kind.HAVEN_BRAWLER, Kind.HAVEN_SMUGGLER, Kind.HAVEN_PIRATE, Kind.HAVEN_PIRATE, Kind.HAVEN_BRAWLER, Kind.HAVEN_SMUGGLER, Kind.TAVERN_KEEPER, Kind.HAVEN_PIRATE};
            case MARY_GEOISE -> new Kind[]{Kind.PALACE_MERCHANT, Kind.WORLD_NOBLE, Kind.HOLY_GUARD, Kind.HOLY_GUARD, Kind.PALACE_SERVANT, Kind.WORLD_NOBLE, Kind.PALACE_SERVANT, Kind.HOLY_GUARD, Kind.WORLD_NOBLE, Kind.PALACE_SERVANT, Kind.HOLY_GUARD, Kind.PALACE_SERVANT, Kind.WORLD_NOBLE, Kind.HOLY_GUARD};
            case EGGHEAD -> new Kind[]{Kind.TECH_MERCHANT, Kind.SCIENTIST, Kind.LAB_ASSISTANT, Kind.EGGHEAD_GUARD, Kind.SCIENTIST, Kind.LAB_ASSISTANT, Kind.LAB_ASSISTANT, Kind.SCIENTIST, Kind.LAB_ASSISTANT, Kind.TECH_MERCHANT, Kind.EGGHEAD_GUARD, Kind.SCIENTIST, Kind.LAB_ASSISTANT, Kind.SCIENTIST, Kind.SCIENTIST, Kind.LAB_ASSISTANT};
        };
    }

    /** Fill cycle for populations beyond the roster (repeated up to 64 times). */
    private Kind[] filler() {
        // Unlike the rosters, some cycles hold kinds absent from the culture's roster, e.g. SLAVE
        // for MARY_GEOISE, which therefore appear only once the roster is exhausted or thinned by
        // filtering.
        return switch (this) {
            case WATER_7 -> new Kind[]{Kind.W7_CITIZEN, Kind.SHIPWRIGHT, Kind.W7_FISHER};
            case ALABASTA -> new Kind[]{Kind.DESERT_CITIZEN, Kind.DESERT_GUARD};
            case SKYPIEA -> new Kind[]{Kind.SKYPIEAN, Kind.SHANDIA};
            case SABAODY -> new Kind[]{Kind.TOURIST, Kind.COATER};
            case FISHMAN_ISLAND -> new Kind[]{Kind.FISHMAN_MERCHANT, Kind.FISHMAN_CITIZEN, Kind.MERMAID_HOSTESS, Kind.MERMAID, Kind.FISHMAN_MERCHANT, Kind.FISHMAN, Kind.MERMAID_HOSTESS, Kind.PEARL_DIVER};
            case ZOU -> new Kind[]{Kind.MINK};
            case WHOLE_CAKE -> new Kind[]{Kind.CONFECTIONER, Kind.CHESS_SOLDIER};
            case WANO -> new Kind[]{Kind.WANO_TOWNSFOLK, Kind.SAMURAI, Kind.NINJA};
            case ELBAPH -> new Kind[]{Kind.GIANT_VILLAGER, Kind.GIANT_WARRIOR};
            case BLUE_SEA -> new Kind[]{Kind.VILLAGER, Kind.VILLAGE_FISHER};
            case KINGDOM -> new Kind[]{Kind.TOWNSMAN, Kind.KINGDOM_FARMER, Kind.ROYAL_GUARD};
            case MARINE_BASE -> new Kind[]{Kind.BASE_SOLDIER, Kind.BASE_COOK};
            case PIRATE_HAVEN -> new Kind[]{Kind.HAVEN_PIRATE, Kind.HAVEN_BRAWLER};
            case MARY_GEOISE -> new Kind[]{Kind.SLAVE, Kind.HOLY_GUARD, Kind.SLAVE, Kind.WORLD_NOBLE, Kind.SLAVE, Kind.PALACE_SERVANT, Kind.HOLY_GUARD};
            case EGGHEAD -> new Kind[]{Kind.LAB_ASSISTANT, Kind.SCIENTIST, Kind.TECH_MERCHANT};
        };
    }

    /** The population's ordered kinds: roster then fill, enabled kinds only. */
    public List<Kind> composition(int population) {
        // Uses Kind::enabled as the filter, so the result can change with whatever that check
        // reads, even for the same population.
        return composition(population, Kind::enabled);
    }

    /** As {@link #composition(int)}, keeping only kinds accepted by {@code enabled}. */
    public List<Kind> composition(int population, Predicate<Kind> enabled) {
        // The capacity is the requested population, so a negative population throws
        // IllegalArgumentException from ArrayList, and zero returns an empty list.
        List<Kind> out = new ArrayList<>(population);
        Kind[] roster = roster();
        Kind[] filler = filler();
        // The index bound caps the scan at the roster plus 64 passes of the filler, e.g. 18 + 3 *
        // 64 = 210 candidates for WATER_7. If the filter rejects most or all kinds, the loop ends
        // there and returns a shorter or empty list instead of spinning.
        for (int i = 0; out.size() < population && i < roster.length + filler.length * 64; i++) {
            // Indices past the roster wrap around the filler. For WATER_7 with population 20, i =
            // 18 gives filler[0] W7_CITIZEN and i = 19 gives filler[1] SHIPWRIGHT.
            Kind kind = i < roster.length ? roster[i] : filler[(i - roster.length) % filler.length];
            // A rejected kind consumes its index without a slot, so later kinds shift forward.
            // With MARINE rejected, WATER_7's roster yields 16 kinds and filler entries fill the
            // rest of a population of 18.
            if (enabled.test(kind)) {
                out.add(kind);
            }
        }
        // The size is at most the population and is smaller only when the bound in the loop was
        // reached first.
        return out;
    }
}
