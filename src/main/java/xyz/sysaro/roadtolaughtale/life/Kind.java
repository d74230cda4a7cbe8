/*
 * Defines every kind of townsfolk as an enum constant that fixes its id, island culture, role,
 * model name, size scale, texture variants, produced goods and work zone. The constructor turns
 * the model name and texture basenames into resource locations once, when the enum loads, so the
 * getters only read fields. A variant number picks both a texture and, for producers, a good,
 * wrapping around each array on its own. The behaviour queries (building, farming, fishing,
 * hammering, hovering, fighting) are fixed lists of constants rather than being worked out from
 * role or goods. byId turns a stored id back into a constant and falls back to W7_CITIZEN.
 */
package xyz.sysaro.roadtolaughtale.life;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.world.MaryGeoise;

/** Every kind of townsfolk. */
public enum Kind {

    // -- Water 7 --------------------------------------------------------------
    SHIPWRIGHT("shipwright", Culture.WATER_7, Role.PRODUCER, "shipwright", 1.0f,
            new String[]{"galley_1", "galley_2", "galley_3"}, new Good[]{Good.TIMBER}, "work"),
    /**
     * byId returns this constant for any id it cannot match, so it is the default kind.
     */
    W7_CITIZEN("w7_citizen", Culture.WATER_7, Role.CITIZEN, "citizen", 1.0f,
            new String[]{"w7_1", "w7_2", "w7_3", "w7_4"}, null, null),
    W7_FISHER("w7_fisher", Culture.WATER_7, Role.PRODUCER, "citizen", 1.0f,
            new String[]{"fisher_1", "fisher_2"}, new Good[]{Good.FISH}, "dock"),
    /**
     * Merchants pass null for goods and work zone, so produce gives null and workZone falls back
     * to the MERCHANT role's "market".
     */
    COLA_VENDOR("cola_vendor", Culture.WATER_7, Role.MERCHANT, "vendor", 1.0f,
            new String[]{"cola_1", "cola_2"}, null, null),

    // -- Alabasta -------------------------------------------------------------
    DESERT_MERCHANT("desert_merchant", Culture.ALABASTA, Role.MERCHANT, "desert", 1.0f,
            new String[]{"merchant_1", "merchant_2"}, null, null),
    DESERT_CITIZEN("desert_citizen", Culture.ALABASTA, Role.PRODUCER, "desert", 1.0f,
            new String[]{"citizen_1", "citizen_2", "citizen_3"}, new Good[]{Good.CLOTH, Good.FRUIT}, "work"),
    DESERT_GUARD("desert_guard", Culture.ALABASTA, Role.GUARD, "desert_guard", 1.0f,
            new String[]{"guard_1", "guard_2"}, null, null),

    // -- Skypiea --------------------------------------------------------------
    SKYPIEAN("skypiean", Culture.SKYPIEA, Role.PRODUCER, "skypiean", 1.0f,
            new String[]{"sky_1", "sky_2", "sky_3"}, new Good[]{Good.FRUIT, Good.DIAL}, "work"),
    SKY_MERCHANT("sky_merchant", Culture.SKYPIEA, Role.MERCHANT, "skypiean", 1.0f,
            new String[]{"merchant"}, null, null),
    /**
     * SHANDIA works in the "upper" zone and homeZone also sends it to "upper", so it never uses
     * "home".
     */
    SHANDIA("shandia", Culture.SKYPIEA, Role.PRODUCER, "shandia", 1.0f,
            new String[]{"warrior_1", "warrior_2"}, new Good[]{Good.MEAT}, "upper"),

    // -- Sabaody --------------------------------------------------------------
    TOURIST("tourist", Culture.SABAODY, Role.CITIZEN, "citizen", 1.0f,
            new String[]{"tourist_1", "tourist_2", "tourist_3"}, null, null),
    COATER("coater", Culture.SABAODY, Role.PRODUCER, "shipwright", 1.0f,
            new String[]{"coater_1", "coater_2"}, new Good[]{Good.CORAL}, "workshop"),
    BUBBLE_VENDOR("bubble_vendor", Culture.SABAODY, Role.MERCHANT, "vendor", 1.0f,
            new String[]{"bubble_1", "bubble_2"}, null, null),
    /**
     * The "noble" work zone replaces the CITIZEN role's "street" zone for this citizen.
     */
    NOBLE("noble", Culture.SABAODY, Role.CITIZEN, "noble", 1.0f,
            new String[]{"noble_1", "noble_2"}, null, "noble"),

    // -- Fishman Island -------------------------------------------------------
    FISHMAN("fishman", Culture.FISHMAN_ISLAND, Role.PRODUCER, "fishman", 1.0f,
            new String[]{"fishman_1", "fishman_2", "fishman_3"}, new Good[]{Good.FISH}, "work"),
    MERMAID("mermaid", Culture.FISHMAN_ISLAND, Role.PRODUCER, "mermaid", 1.0f,
            new String[]{"mermaid_1", "mermaid_2", "mermaid_3"}, new Good[]{Good.CORAL}, "garden"),
    FISHMAN_MERCHANT("fishman_merchant", Culture.FISHMAN_ISLAND, Role.MERCHANT, "fishman", 1.0f,
            new String[]{"merchant"}, null, null),
    RYUGU_GUARD("ryugu_guard", Culture.FISHMAN_ISLAND, Role.GUARD, "fishman", 1.0f,
            new String[]{"fishman_2", "fishman_3"}, null, null),
    MERMAID_HOSTESS("mermaid_hostess", Culture.FISHMAN_ISLAND, Role.MERCHANT, "mermaid", 1.0f,
            new String[]{"mermaid_1", "mermaid_3"}, null, null),
    FISHMAN_CITIZEN("fishman_citizen", Culture.FISHMAN_ISLAND, Role.CITIZEN, "fishman", 1.0f,
            new String[]{"fishman_1", "fishman_2", "fishman_3"}, null, null),
    PEARL_DIVER("pearl_diver", Culture.FISHMAN_ISLAND, Role.PRODUCER, "mermaid", 1.0f,
            new String[]{"mermaid_2", "mermaid_3"}, new Good[]{Good.PEARL}, "garden"),

    // -- Zou ------------------------------------------------------------------
    MINK("mink", Culture.ZOU, Role.PRODUCER, "mink", 1.0f,
            new String[]{"cat_1", "cat_2", "dog_1", "dog_2", "rabbit_1"}, new Good[]{Good.FRUIT, Good.MEAT}, "work"),
    MINK_MERCHANT("mink_merchant", Culture.ZOU, Role.MERCHANT, "mink", 1.0f,
            new String[]{"merchant"}, null, null),
    MINK_GUARD("mink_guard", Culture.ZOU, Role.GUARD, "mink", 1.0f,
            new String[]{"guard"}, null, null),

    // -- Whole Cake -----------------------------------------------------------
    CHESS_SOLDIER("chess_soldier", Culture.WHOLE_CAKE, Role.GUARD, "chess", 1.0f,
            new String[]{"rook_red", "pawn_black"}, null, null),
    CONFECTIONER("confectioner", Culture.WHOLE_CAKE, Role.PRODUCER, "cook", 1.0f,
            new String[]{"cook_1", "cook_2"}, new Good[]{Good.CANDY}, "work"),
    CANDY_MERCHANT("candy_merchant", Culture.WHOLE_CAKE, Role.MERCHANT, "cook", 1.0f,
            new String[]{"merchant"}, null, null),

    // -- Wano -----------------------------------------------------------------
    SAMURAI("samurai", Culture.WANO, Role.GUARD, "samurai", 1.0f,
            new String[]{"samurai_1", "samurai_2", "samurai_3"}, null, null),
    WANO_TOWNSFOLK("wano_townsfolk", Culture.WANO, Role.PRODUCER, "kimono", 1.0f,
            new String[]{"kimono_1", "kimono_2", "kimono_3"}, new Good[]{Good.RICE, Good.SAKE}, "work"),
    NINJA("ninja", Culture.WANO, Role.GUARD, "ninja", 1.0f,
            new String[]{"ninja_1", "ninja_2"}, null, null),
    WANO_MERCHANT("wano_merchant", Culture.WANO, Role.MERCHANT, "kimono", 1.0f,
            new String[]{"merchant"}, null, null),

    // -- Elbaph ---------------------------------------------------------------
    GIANT_WARRIOR("giant_warrior", Culture.ELBAPH, Role.PRODUCER, "giant", 1.8f,
            new String[]{"warrior_1", "warrior_2"}, new Good[]{Good.MEAT}, "work"),
    GIANT_VILLAGER("giant_villager", Culture.ELBAPH, Role.PRODUCER, "giant", 1.8f,
            new String[]{"villager_1", "villager_2"}, new Good[]{Good.TIMBER}, "work"),
    GIANT_MERCHANT("giant_merchant", Culture.ELBAPH, Role.MERCHANT, "giant", 1.8f,
            new String[]{"merchant"}, null, null),

    // -- other islands --------------------------------------------------------
    VILLAGER("villager", Culture.BLUE_SEA, Role.PRODUCER, "citizen", 1.0f,
            new String[]{"w7_1", "w7_3", "tourist_2", "w7_4"}, new Good[]{Good.FRUIT, Good.MEAT}, "work"),
    VILLAGE_FISHER("village_fisher", Culture.BLUE_SEA, Role.PRODUCER, "citizen", 1.0f,
            new String[]{"fisher_1", "fisher_2"}, new Good[]{Good.FISH}, "dock"),
    VILLAGE_MERCHANT("village_merchant", Culture.BLUE_SEA, Role.MERCHANT, "vendor", 1.0f,
            new String[]{"cola_1", "bubble_2"}, null, null),
    TOWNSMAN("townsman", Culture.KINGDOM, Role.CITIZEN, "citizen", 1.0f,
            new String[]{"tourist_1", "tourist_3", "w7_2"}, null, null),
    COURT_NOBLE("court_noble", Culture.KINGDOM, Role.CITIZEN, "noble", 1.0f,
            new String[]{"noble_1", "noble_2"}, null, null),
    ROYAL_GUARD("royal_guard", Culture.KINGDOM, Role.GUARD, "desert_guard", 1.0f,
            new String[]{"guard_1", "guard_2"}, null, null),
    KINGDOM_FARMER("kingdom_farmer", Culture.KINGDOM, Role.PRODUCER, "citizen", 1.0f,
            new String[]{"w7_4", "fisher_1"}, new Good[]{Good.FRUIT, Good.CLOTH}, "work"),
    KINGDOM_MERCHANT("kingdom_merchant", Culture.KINGDOM, Role.MERCHANT, "vendor", 1.0f,
            new String[]{"bubble_1", "cola_2"}, null, null),
    BASE_SOLDIER("base_soldier", Culture.MARINE_BASE, Role.GUARD, "marine", 1.0f,
            new String[]{"private"}, null, null),
    BASE_OFFICER("base_officer", Culture.MARINE_BASE, Role.CITIZEN, "marine", 1.0f,
            new String[]{"officer"}, null, null),
    QUARTERMASTER("quartermaster", Culture.MARINE_BASE, Role.MERCHANT, "marine", 1.0f,
            new String[]{"officer", "private"}, null, null),
    BASE_COOK("base_cook", Culture.MARINE_BASE, Role.PRODUCER, "cook", 1.0f,
            new String[]{"cook_1", "cook_2"}, new Good[]{Good.MEAT, Good.FISH}, "work"),
    HAVEN_PIRATE("haven_pirate", Culture.PIRATE_HAVEN, Role.CITIZEN, "pirate", 1.0f,
            new String[]{"pirate_1", "pirate_2", "pirate_3"}, null, null),
    HAVEN_BRAWLER("haven_brawler", Culture.PIRATE_HAVEN, Role.GUARD, "pirate", 1.0f,
            new String[]{"pirate_2", "pirate_3"}, null, null),
    HAVEN_SMUGGLER("haven_smuggler", Culture.PIRATE_HAVEN, Role.PRODUCER, "pirate", 1.0f,
            new String[]{"pirate_1", "pirate_3"}, new Good[]{Good.SAKE, Good.FISH}, "dock"),
    TAVERN_KEEPER("tavern_keeper", Culture.PIRATE_HAVEN, Role.MERCHANT, "vendor", 1.0f,
            new String[]{"cola_1", "cola_2"}, null, null),
    SCIENTIST("scientist", Culture.EGGHEAD, Role.PRODUCER, "citizen", 1.0f,
            new String[]{"sci_1", "sci_2", "sci_3"}, new Good[]{Good.DIAL, Good.COLA}, "work"),
    /**
     * Scale 0.95 is below 1.2, so this kind is not a giant.
     */
    LAB_ASSISTANT("lab_assistant", Culture.EGGHEAD, Role.CITIZEN, "citizen", 0.95f,
            new String[]{"egg_1", "egg_2", "egg_3"}, null, null),
    TECH_MERCHANT("tech_merchant", Culture.EGGHEAD, Role.MERCHANT, "vendor", 1.0f,
            new String[]{"tech_1", "tech_2"}, null, null),
    EGGHEAD_GUARD("egghead_guard", Culture.EGGHEAD, Role.GUARD, "marine", 1.0f,
            new String[]{"private"}, null, null),

    // -- Mary Geoise ----------------------------------------------------------
    WORLD_NOBLE("world_noble", Culture.MARY_GEOISE, Role.CITIZEN, "noble", 1.0f,
            new String[]{"noble_1", "noble_2"}, null, "noble"),
    HOLY_GUARD("holy_guard", Culture.MARY_GEOISE, Role.GUARD, "marine", 1.0f,
            new String[]{"officer"}, null, null),
    PALACE_SERVANT("palace_servant", Culture.MARY_GEOISE, Role.PRODUCER, "citizen", 1.0f,
            new String[]{"w7_1", "w7_2", "tourist_2"}, new Good[]{Good.FRUIT, Good.CLOTH}, "garden"),
    PALACE_MERCHANT("palace_merchant", Culture.MARY_GEOISE, Role.MERCHANT, "vendor", 1.0f,
            new String[]{"bubble_1", "bubble_2"}, null, null),
    /**
     * SLAVE is special-cased in homeZone ("cage"), lineGroup ("slave") and enabled
     * (MaryGeoise.great()), besides its "quarry" work zone.
     */
    SLAVE("slave", Culture.MARY_GEOISE, Role.CITIZEN, "citizen", 0.95f,
            new String[]{"slave_1", "slave_2", "slave_3"}, null, "quarry"),

    // -- the sea --------------------------------------------------------------
    MARINE("marine", null, Role.MARINE, "marine", 1.0f,
            new String[]{"private", "officer"}, null, null),
    PIRATE("pirate", null, Role.PIRATE, "pirate", 1.0f,
            new String[]{"pirate_1", "pirate_2", "pirate_3"}, null, null);

    /**
     * values() hands back a fresh copy of the constants on each call; this array is made once and
     * reused, and byId scans it.
     */
    public static final Kind[] ALL = values();

    /**
     * Each role carries a default anchor zone, which workZone uses when a kind gives no zone of
     * its own.
     */
    public enum Role {
        /** strolls the streets */
        CITIZEN("street"),
        /** minds a shop */
        MERCHANT("market"),
        /** works at the work zone */
        PRODUCER("work"),
        /** walks a gate */
        GUARD("guard"),
        /** patrols */
        MARINE("patrol"),
        /** hangs around the docks */
        PIRATE("dock");

        private final String zone;

        Role(String zone) {
            this.zone = zone;
        }

        public String zone() {
            return this.zone;
        }
    }

    /**
     * Matched exactly and case-sensitively by byId, so every constant's id must differ; with a
     * duplicate, the constant declared first would win.
     */
    private final String id;

    /** The island this person belongs to. Null for marines and pirates. */
    @Nullable
    private final Culture culture;
    private final Role role;
    private final String model;
    /**
     * Only read by scale() and isGiant; 1.0 is normal size.
     */
    private final float scale;

    /** Texture basenames under textures/entity/townsfolk/<model>/. */
    private final String[] textures;

    /** What a producer makes, picked by variant. Null for everyone else. */
    @Nullable
    private final Good[] produces;

    /** The anchor zone where this person works. Null means: the role's zone. */
    @Nullable
    private final String workZone;

    // resources derived from the model name
    private final ResourceLocation geo;
    private final ResourceLocation animations;
    /**
     * Lines up index for index with textures: textureIds[i] is the full path of textures[i].
     */
    private final ResourceLocation[] textureIds;

    /**
     * Each constant runs this once when the enum is first loaded, so every derived resource
     * location is made exactly once.
     */
    Kind(String id, @Nullable Culture culture, Role role, String model, float scale,
         String[] textures, @Nullable Good[] produces, @Nullable String workZone) {
        this.id = id;
        this.culture = culture;
        this.role = role;
        this.model = model;
        this.scale = scale;
        this.textures = textures;
        this.produces = produces;
        this.workZone = workZone;

        // For model "giant" this gives "geo/townsfolk_giant.geo.json", so all kinds with the same
        // model share one geometry and one animation file.
        this.geo = RoadToLaughTale.id("geo/townsfolk_" + model + ".geo.json");
        this.animations = RoadToLaughTale.id("animations/townsfolk_" + model + ".animation.json");

        // SHIPWRIGHT's "galley_2" becomes "textures/entity/townsfolk/shipwright/galley_2.png"; a
        // kind with an empty textures array would later make texture() throw, because floorMod by
        // zero fails.
        this.textureIds = new ResourceLocation[textures.length];
        for (int i = 0; i < textures.length; i++) {
            this.textureIds[i] = RoadToLaughTale.id("textures/entity/townsfolk/" + model + "/" + textures[i] + ".png");
        }
    }

    public String getId() {
        return this.id;
    }

    /** The island they belong to, or null for the crews of the sea. */
    @Nullable
    public Culture culture() {
        return this.culture;
    }

    public Role role() {
        return this.role;
    }

    public boolean isMerchant() {
        return this.role == Role.MERCHANT;
    }

    public float scale() {
        return this.scale;
    }

    /**
     * Only the 1.8-scale kinds pass; 0.95 and 1.0 do not.
     */
    public boolean isGiant() {
        return this.scale > 1.2f;
    }

    /**
     * True for MERMAID, MERMAID_HOSTESS and PEARL_DIVER, the constants that use the "mermaid"
     * model.
     */
    public boolean isMermaid() {
        return "mermaid".equals(this.model);
    }

    /**
     * Counts textures only; a producer's goods array can be shorter, and produce wraps it on its
     * own.
     */
    public int variants() {
        return this.textures.length;
    }

    public ResourceLocation geo() {
        return this.geo;
    }

    public ResourceLocation animations() {
        return this.animations;
    }

    public ResourceLocation texture(int variant) {
        // floorMod keeps the index in range for any int, even a negative one: with SKYPIEAN's
        // three textures, variant 4 gives index 1 and variant -1 gives index 2.
        return this.textureIds[Math.floorMod(variant, this.textureIds.length)];
    }

    /** Whatever this resident makes, or null if they make nothing. */
    @Nullable
    public Good produce(int variant) {
        // The same variant also picks a good, wrapping over the shorter goods array: SKYPIEAN
        // variants 0, 1 and 2 give FRUIT, DIAL and FRUIT again.
        return this.produces == null ? null : this.produces[Math.floorMod(variant, this.produces.length)];
    }

    /** The zone where this person works. */
    public String workZone() {
        // W7_FISHER gives its own "dock", while COLA_VENDOR has no work zone and gets the MERCHANT
        // role's "market".
        return this.workZone != null ? this.workZone : this.role.zone();
    }

    /** The zone where this person sleeps: Shandia in the upper zone, slaves in the cage. */
    public String homeZone() {
        // Only SHANDIA and SLAVE sleep outside "home"; every other constant, including marines and
        // pirates, gets "home".
        return this == SHANDIA ? "upper" : this == SLAVE ? "cage" : "home";
    }

    /**
     * The line pool group this person speaks from. Slaves, marines and pirates have their
     * own; everyone else uses their culture, or the island's, falling back to pirate.
     */
    public String lineGroup(@Nullable Culture island) {
        // Checked before the role tests, so slaves use their own pool even though their role is
        // CITIZEN.
        if (this == SLAVE) return "slave";
        if (this.role == Role.MARINE) return "marine";
        if (this.role == Role.PIRATE) return "pirate";
        // A kind's own culture beats the island passed in, which matters only when the kind has no
        // culture.
        Culture c = this.culture != null ? this.culture : island;
        return c != null ? c.getId() : "pirate";
    }

    /** How many lines belong to this person. Marines and pirates have eight each; everyone else ten. */
    public int lineCount() {
        // Gives a count only; it goes with the pool that lineGroup names.
        return this.role == Role.MARINE || this.role == Role.PIRATE ? 8 : 10;
    }

    /** False when a config switch says this kind of person should not exist. */
    public boolean enabled() {
        // Checked in this order: the marine and pirate switches, then the slave switch, then the
        // giant switch; any other kind of normal size is always enabled.
        if (this.role == Role.MARINE) return LifeConfig.marines();
        if (this.role == Role.PIRATE) return LifeConfig.pirates();
        if (this == SLAVE) return MaryGeoise.great();
        return !this.isGiant() || LifeConfig.giants();
    }

    /** The Egghead folk that hover. */
    public boolean hovers() {
        // EGGHEAD_GUARD is left out, so it is the one Egghead kind that does not hover.
        return this == SCIENTIST || this == LAB_ASSISTANT || this == TECH_MERCHANT;
    }

    /** Whether this kind can build. */
    public boolean isBuilder() {
        // This list cuts across roles: it takes BASE_SOLDIER (a guard) and LAB_ASSISTANT and SLAVE
        // (citizens) but leaves out producers such as W7_FISHER and MERMAID. A new constant is not
        // a builder until it is added here.
        return switch (this) {
            case SHIPWRIGHT, COATER,
                 DESERT_CITIZEN, SKYPIEAN, FISHMAN, MINK, CONFECTIONER, WANO_TOWNSFOLK,
                 GIANT_VILLAGER, VILLAGER, KINGDOM_FARMER,
                 BASE_SOLDIER, HAVEN_SMUGGLER, PALACE_SERVANT, LAB_ASSISTANT, SCIENTIST,
                 SLAVE -> true;
            default -> false;
        };
    }

    /** Workers who fight as well. */
    public boolean fightsToo() {
        // SHIPWRIGHT is a producer but counts as a fighter too, whereas guards are not listed.
        return this == SHANDIA || this == GIANT_WARRIOR || this == SHIPWRIGHT;
    }

    public boolean isFarmer() {
        // All eight farmers are builders as well, but the list does not follow the goods they
        // make: GIANT_VILLAGER makes TIMBER and still farms.
        return switch (this) {
            case DESERT_CITIZEN, SKYPIEAN, MINK, WANO_TOWNSFOLK, GIANT_VILLAGER,
                 VILLAGER, KINGDOM_FARMER, PALACE_SERVANT -> true;
            default -> false;
        };
    }

    public boolean isFisher() {
        // PIRATE is a fisher though it makes no goods, while BASE_COOK and PEARL_DIVER are not,
        // even though BASE_COOK makes FISH.
        return this == W7_FISHER || this == FISHMAN || this == PIRATE
                || this == VILLAGE_FISHER || this == HAVEN_SMUGGLER;
    }

    /** The ones that swing a hammer. */
    public boolean hammers() {
        // Five hand-picked kinds; both giant producers and SLAVE are on the list along with the
        // two shipyard trades.
        return this == SHIPWRIGHT || this == COATER || this == GIANT_WARRIOR
                || this == GIANT_VILLAGER || this == SLAVE;
    }

    public static Kind byId(String id) {
        // A linear scan over every kind; a null id matches nothing, because equals(null) is false,
        // and ends at the W7_CITIZEN fallback.
        for (Kind k : ALL) {
            if (k.id.equals(id)) return k;
        }
        return W7_CITIZEN;
    }
}
