/*
 * Declares a client-side Forge config spec with five HUD settings (voice subtitles on/off, their
 * scale and maximum width, island arrival titles on/off, and their scale), all built once in the
 * static block. Every getter reads through safe, so rendering code can call them before the config
 * file is loaded and get the same values as the declared defaults.
 */
package xyz.sysaro.roadtolaughtale.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Client-only (display) config : on-screen texts.
 */
public final class RTLClientConfig {

    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.BooleanValue SUBTITLES;
    private static final ForgeConfigSpec.DoubleValue SUBTITLE_SCALE;
    private static final ForgeConfigSpec.DoubleValue SUBTITLE_WIDTH;
    private static final ForgeConfigSpec.BooleanValue TITLES;
    private static final ForgeConfigSpec.DoubleValue TITLE_SCALE;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // Every key defined between this push and the pop below lives under the hud section of the
        // config file.
        b.comment("Textes affiches a l'ecran par l'addon.").push("hud");

        SUBTITLES = b.comment(
                        "Afficher le sous-titre des repliques doublees en bas de l'ecran.")
                .define("voice_subtitles", true);
        // The scale is limited to 0.5–2.0, with 1.0 as the default and the fallback used by
        // subtitleScale.
        SUBTITLE_SCALE = b.comment(
                        "Taille du sous-titre (1.0 = police normale de l'interface). Le texte est",
                        "reduit tout seul s'il ne tient pas en 3 lignes.")
                .defineInRange("voice_subtitle_scale", 1.0D, 0.5D, 2.0D);
        SUBTITLE_WIDTH = b.comment(
                        "Largeur maximale du sous-titre, en fraction de la largeur de l'ecran.")
                .defineInRange("voice_subtitle_width", 0.6D, 0.3D, 0.95D);

        TITLES = b.comment(
                        "Afficher le titre d'arrivee sur une ile (nom de l'ile + sous-titre).")
                .define("island_titles", true);
        TITLE_SCALE = b.comment(
                        "Taille du nom de l'ile dans le titre d'arrivee (le sous-titre fait la moitie).")
                .defineInRange("island_title_scale", 2.0D, 1.0D, 4.0D);

        b.pop();
        // Building only after every define call keeps all five values part of SPEC, which safe
        // checks through isLoaded.
        SPEC = b.build();
    }

    private RTLClientConfig() {
    }

    /**
     * Reads a value, falling back when the spec is not loaded or cannot be read.
     */
    private static <T> T safe(ForgeConfigSpec.ConfigValue<T> value, T fallback) {
        try {
            // Before the spec is loaded, the fallback is returned without touching the value; a
            // read that still throws IllegalStateException also falls back.
            return SPEC.isLoaded() ? value.get() : fallback;
        } catch (IllegalStateException e) {
            return fallback;
        }
    }

    public static boolean subtitles() {
        return safe(SUBTITLES, true);
    }

    public static float subtitleScale() {
        // Stored as a double and narrowed to float for rendering, so 0.6 from the width entry
        // becomes 0.6f.
        return safe(SUBTITLE_SCALE, 1.0D).floatValue();
    }

    public static float subtitleWidth() {
        return safe(SUBTITLE_WIDTH, 0.6D).floatValue();
    }

    public static boolean titles() {
        return safe(TITLES, true);
    }

    public static float titleScale() {
        return safe(TITLE_SCALE, 2.0D).floatValue();
    }
}
