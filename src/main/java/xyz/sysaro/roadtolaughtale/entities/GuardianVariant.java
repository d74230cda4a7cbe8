/*
 * Maps each road poneglyph to a guardian look with a lowercase id. fromRoad picks the variant for
 * a road, and byName finds one by id ignoring case. Both fall back to DEFAULT, fromRoad for a null
 * road and byName for an unknown name.
 */
package xyz.sysaro.roadtolaughtale.entities;

import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;

public enum GuardianVariant {
    DEFAULT("default"),
    ZOU("zou"),
    WHOLE_CAKE("whole_cake"),
    WANO("wano"),
    ELBAPH("elbaph");

    private final String id;

    GuardianVariant(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public static GuardianVariant fromRoad(RoadPoneglyph road) {
        if (road == null)
            return DEFAULT;
        return switch (road) {
            case ZOU -> ZOU;
            case WHOLE_CAKE -> WHOLE_CAKE;
            case WANO -> WANO;
            case ELBAPH -> ELBAPH;
        };
    }

    public static GuardianVariant byName(String name) {
        for (GuardianVariant v : values())
            if (v.id.equalsIgnoreCase(name))
                return v;
        return DEFAULT;
    }
}
