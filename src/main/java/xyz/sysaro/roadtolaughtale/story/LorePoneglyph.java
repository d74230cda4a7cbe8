package xyz.sysaro.roadtolaughtale.story;

import net.minecraft.network.chat.Component;

/**
 * The lone Poneglyphs that chronicle the old world. Each has a name and an inscription that reads as a
 * fragment until the reader's span reaches {@link #FLUENT_AT}.
 */
public enum LorePoneglyph {
    ANCIENT_KINGDOM("ancient_kingdom"),
    TWENTY_KINGS("twenty_kings"),
    PLUTON("pluton"),
    POSEIDON("poseidon"),
    URANUS("uranus"),
    JOY_BOY("joy_boy"),
    ERASURE("erasure"),
    VOICE_OF_ALL_THINGS("voice_of_all_things");

    public static final LorePoneglyph[] ALL = values();

    private final String id;

    LorePoneglyph(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Each constant owns bit ordinal(), so the eight entries use bits 0 to 7. Java shifts an int
     * by the low five bits only, so a 33rd entry would reuse bit 0.
     */
    public int getBit() {
        return 1 << ordinal();
    }

    public Component getName() {
        return Component.m_237115_("roadtolaughtale.lore." + id + ".name");
    }

    /** The inscription as recorded, in full. */
    public Component getInscription() {
        return Component.m_237115_("roadtolaughtale.lore." + id + ".text");
    }

    /** The inscription as read at a given reading span: a fragment at first, whole once fluent. */
    public Component getInscription(int known) {
        return Component.m_237115_("roadtolaughtale.lore." + id + ".text" + suffix(known));
    }

    /** {@code .frag} below {@link #PARTIAL_AT}, {@code .part} below {@link #FLUENT_AT}, none once fluent. */
    private static String suffix(int known) {
        // Examples: known 7 gives "", 4 gives ".part", 2 or any negative value gives ".frag".
        if (known >= FLUENT_AT) return "";
        return known >= PARTIAL_AT ? ".part" : ".frag";
    }

    /** A span at or above which a Poneglyph is read whole; below it, a fragment only. */
    public static final int FLUENT_AT = 6;

    /** A span at or above which the inscription reads partially, though not yet fluently. */
    private static final int PARTIAL_AT = 3;

    /**
     * True for every span below FLUENT_AT, the fragment band as well as the partial one.
     */
    public static boolean isPartial(int known) {
        return known < FLUENT_AT;
    }

    public static LorePoneglyph byIndex(int index) {
        // floorMod wraps any index into range, so -1 yields VOICE_OF_ALL_THINGS.
        return ALL[Math.floorMod(index, ALL.length)];
    }
}
