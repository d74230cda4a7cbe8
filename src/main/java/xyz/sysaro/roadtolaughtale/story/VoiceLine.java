/*
 * Defines each voice line of the story as an enum constant that carries a string id, a Speaker and
 * a duration in ticks. The nested Speaker enum gives each voice a name translation key and two
 * chat colours. A line's id connects it to its sound in RTLSounds.VOICES, to its French variant in
 * VOICES_FR, and to the subtitle key roadtolaughtale.voice.<id>. getChatLine builds the chat
 * message from the speaker's bold coloured name, a dark gray space and the subtitle in the
 * speaker's text colour. All fields are final and set by the constructors, so the constants never
 * change after class loading.
 */
package xyz.sysaro.roadtolaughtale.story;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.RegistryObject;

import xyz.sysaro.roadtolaughtale.init.RTLSounds;

/**
 * Catalogue des répliques vocales (entités nommées + narrateur). Chaque réplique
 * référence un son enregistré dans {@link RTLSounds} et un sous-titre
 * {@code roadtolaughtale.voice.<id>}.
 *
 * <p>Dans le chat, le sous-titre est préfixé du nom du speaker dans la couleur
 * de son panel ({@link Speaker}).</p>
 *
 * <p>La <b>durée</b> déclarée ({@link #getDurationTicks()}) est exprimée en ticks.</p>
 */
public enum VoiceLine {

    /**
     * Arguments are the id, the speaker and the duration in ticks. At Minecraft's usual 20 ticks
     * per second, ROAD_ZOU's 123 ticks last about 6.15 seconds. The sound maps and language files
     * are keyed by the id string, not by the constant name, so changing an id string needs
     * matching changes in RTLSounds and the translations.
     */
    ROAD_ZOU("road_zou", Speaker.NARRATOR, 123),
    ROAD_WHOLE_CAKE("road_whole_cake", Speaker.NARRATOR, 105),
    ROAD_WANO("road_wano", Speaker.NARRATOR, 129),
    ROAD_ELBAPH("road_elbaph", Speaker.NARRATOR, 149),
    ROAD_LAST("road_last", Speaker.NARRATOR, 107),

    LORE_FIRST("lore_first", Speaker.NARRATOR, 149),
    LORE_READ("lore_read", Speaker.NARRATOR, 91),
    LORE_ALL("lore_all", Speaker.NARRATOR, 101),

    HUNTED_FIRST("hunted_first", Speaker.NARRATOR, 139),
    HUNTED("hunted", Speaker.NARRATOR, 68),
    BUSTER_CALL("buster_call", Speaker.NARRATOR, 89),

    OHARA_1("ohara_1", Speaker.NARRATOR, 145),
    OHARA_2("ohara_2", Speaker.NARRATOR, 123),

    POSE_FORGED("pose_forged", Speaker.NARRATOR, 97),
    POSE_USED("pose_used", Speaker.NARRATOR, 66),

    ARRIVAL_1("arrival_1", Speaker.NARRATOR, 103),
    ARRIVAL_2("arrival_2", Speaker.ROGER, 69),
    ARRIVAL_3("arrival_3", Speaker.ROGER, 103),

    TREASURE_FOUND("treasure_found", Speaker.NARRATOR, 101),
    TREASURE_ALL("treasure_all", Speaker.NARRATOR, 101),
    TOMB_ENTER("tomb_enter", Speaker.NARRATOR, 69),
    ROGER_AWAKEN("roger_awaken", Speaker.ROGER, 103),
    ROGER_PHASE_2("roger_phase_2", Speaker.ROGER, 76),
    ROGER_PHASE_3("roger_phase_3", Speaker.ROGER, 85),
    ROGER_TAUNT("roger_taunt", Speaker.ROGER, 38),
    ROGER_DEFEAT("roger_defeat", Speaker.ROGER, 99),
    ROGER_LAUGH("roger_laugh", Speaker.ROGER, 28),

    RIO_1("rio_1", Speaker.NARRATOR, 93),
    RIO_2("rio_2", Speaker.NARRATOR, 125),
    RIO_3("rio_3", Speaker.NARRATOR, 111),
    RIO_4("rio_4", Speaker.ROGER, 93),
    KING_CROWNED("king_crowned", Speaker.NARRATOR, 117),

    /**
     * Each of these four islands has three arrival lines: the first two are narrated and the third
     * is voiced by ROGER_ECHO, whose name shows in dark red with gray text.
     */
    ZOU_ARRIVAL_1("zou_arrival_1", Speaker.NARRATOR, 161),
    ZOU_ARRIVAL_2("zou_arrival_2", Speaker.NARRATOR, 185),
    ZOU_ARRIVAL_3("zou_arrival_3", Speaker.ROGER_ECHO, 197),
    WHOLE_CAKE_ARRIVAL_1("whole_cake_arrival_1", Speaker.NARRATOR, 145),
    WHOLE_CAKE_ARRIVAL_2("whole_cake_arrival_2", Speaker.NARRATOR, 187),
    WHOLE_CAKE_ARRIVAL_3("whole_cake_arrival_3", Speaker.ROGER_ECHO, 179),
    WANO_ARRIVAL_1("wano_arrival_1", Speaker.NARRATOR, 187),
    WANO_ARRIVAL_2("wano_arrival_2", Speaker.NARRATOR, 253),
    WANO_ARRIVAL_3("wano_arrival_3", Speaker.ROGER_ECHO, 181),
    ELBAPH_ARRIVAL_1("elbaph_arrival_1", Speaker.NARRATOR, 153),
    ELBAPH_ARRIVAL_2("elbaph_arrival_2", Speaker.NARRATOR, 187),
    ELBAPH_ARRIVAL_3("elbaph_arrival_3", Speaker.ROGER_ECHO, 179),

    /**
     * There is one PIRATE line and one CAPTAIN line per island, listed in the same island order as
     * the arrival lines above.
     */
    ZOU_PIRATES("zou_pirates", Speaker.PIRATE, 99),
    WHOLE_CAKE_PIRATES("whole_cake_pirates", Speaker.PIRATE, 105),
    WANO_PIRATES("wano_pirates", Speaker.PIRATE, 111),
    ELBAPH_PIRATES("elbaph_pirates", Speaker.PIRATE, 123),

    ZOU_CAPTAIN("zou_captain", Speaker.CAPTAIN, 68),
    WHOLE_CAKE_CAPTAIN("whole_cake_captain", Speaker.CAPTAIN, 72),
    WANO_CAPTAIN("wano_captain", Speaker.CAPTAIN, 87),
    ELBAPH_CAPTAIN("elbaph_captain", Speaker.CAPTAIN, 85),

    CAPTAIN_FALLEN("captain_fallen", Speaker.NARRATOR, 153),

    PROLOGUE_1("prologue_1", Speaker.NARRATOR, 163),
    PROLOGUE_2("prologue_2", Speaker.ROGER_ECHO, 135),
    PROLOGUE_3("prologue_3", Speaker.NARRATOR, 183),

    LOGPOSE_NEXT("logpose_next", Speaker.NARRATOR, 91),

    CAMPAIGN_DONE("campaign_done", Speaker.NARRATOR, 139),

    /**
     * Each of these islands gets two narrated arrival lines instead of three.
     */
    WATER_7_ARRIVAL_1("water_7_arrival_1", Speaker.NARRATOR, 169),
    WATER_7_ARRIVAL_2("water_7_arrival_2", Speaker.NARRATOR, 119),
    ALABASTA_ARRIVAL_1("alabasta_arrival_1", Speaker.NARRATOR, 155),
    ALABASTA_ARRIVAL_2("alabasta_arrival_2", Speaker.NARRATOR, 153),
    SKYPIEA_ARRIVAL_1("skypiea_arrival_1", Speaker.NARRATOR, 149),
    SKYPIEA_ARRIVAL_2("skypiea_arrival_2", Speaker.NARRATOR, 153),
    SABAODY_ARRIVAL_1("sabaody_arrival_1", Speaker.NARRATOR, 199),
    SABAODY_ARRIVAL_2("sabaody_arrival_2", Speaker.NARRATOR, 133),
    FISHMAN_ISLAND_ARRIVAL_1("fishman_island_arrival_1", Speaker.NARRATOR, 119),
    FISHMAN_ISLAND_ARRIVAL_2("fishman_island_arrival_2", Speaker.NARRATOR, 157),

    ICEBURG_GREET("iceburg_greet", Speaker.ICEBURG, 187),
    ICEBURG_FAREWELL("iceburg_farewell", Speaker.ICEBURG, 131),
    ICEBURG_IDLE("iceburg_idle", Speaker.ICEBURG, 115),
    SHIPWRIGHT_TASK("shipwright_task", Speaker.SHIPWRIGHT, 141),
    SHIPWRIGHT_MISSING("shipwright_missing", Speaker.SHIPWRIGHT, 113),
    SHIPWRIGHT_DONE("shipwright_done", Speaker.SHIPWRIGHT, 187),

    VIVI_GREET("vivi_greet", Speaker.VIVI, 157),
    VIVI_MISSING("vivi_missing", Speaker.VIVI, 121),
    VIVI_BAROQUE("vivi_baroque", Speaker.VIVI, 141),
    VIVI_DONE("vivi_done", Speaker.VIVI, 155),
    COBRA_GREET("cobra_greet", Speaker.COBRA, 177),
    COBRA_DONE("cobra_done", Speaker.COBRA, 153),
    COBRA_IDLE("cobra_idle", Speaker.COBRA, 103),
    CONIS_GREET("conis_greet", Speaker.CONIS, 149),
    CONIS_IDLE("conis_idle", Speaker.CONIS, 107),

    GAN_FALL_GREET("gan_fall_greet", Speaker.GAN_FALL, 201),
    GAN_FALL_MISSING("gan_fall_missing", Speaker.GAN_FALL, 129),
    GAN_FALL_DONE("gan_fall_done", Speaker.GAN_FALL, 161),

    RAYLEIGH_GREET("rayleigh_greet", Speaker.RAYLEIGH, 203),
    RAYLEIGH_DONE("rayleigh_done", Speaker.RAYLEIGH, 179),
    RAYLEIGH_IDLE("rayleigh_idle", Speaker.RAYLEIGH, 125),
    COATER_TASK("coater_task", Speaker.COATER, 165),
    COATER_MISSING("coater_missing", Speaker.COATER, 109),
    COATER_DONE("coater_done", Speaker.COATER, 101),
    NEPTUNE_GREET("neptune_greet", Speaker.NEPTUNE, 187),
    NEPTUNE_DONE("neptune_done", Speaker.NEPTUNE, 165),
    NEPTUNE_IDLE("neptune_idle", Speaker.NEPTUNE, 141),
    JINBE_LESSON("jinbe_lesson", Speaker.JINBE, 201),
    JINBE_IDLE("jinbe_idle", Speaker.JINBE, 117),
    HISTORIAN_GREET("historian_greet", Speaker.HISTORIAN, 161),
    HISTORIAN_TASK("historian_task", Speaker.HISTORIAN, 133),
    HISTORIAN_MISSING("historian_missing", Speaker.HISTORIAN, 103),
    HISTORIAN_DONE("historian_done", Speaker.HISTORIAN, 135),
    HISTORIAN_IDLE("historian_idle", Speaker.HISTORIAN, 101),

    FRANKY_GREET("franky_greet", Speaker.FRANKY, 125),
    FRANKY_POOR("franky_poor", Speaker.FRANKY, 125),
    FRANKY_BUILDING("franky_building", Speaker.FRANKY, 87),
    FRANKY_DONE("franky_done", Speaker.FRANKY, 101),
    FRANKY_REPAIR("franky_repair", Speaker.FRANKY, 133),
    FRANKY_LOCKED("franky_locked", Speaker.FRANKY, 143),

    ENIES_LOBBY_ARRIVAL_1("enies_lobby_arrival_1", Speaker.NARRATOR, 181),
    ENIES_LOBBY_ARRIVAL_2("enies_lobby_arrival_2", Speaker.NARRATOR, 155),

    CP9_NIGHT("cp9_night", Speaker.NARRATOR, 151),
    CP9_REVEAL("cp9_reveal", Speaker.NARRATOR, 149),
    PUFFING_TOM_RIDE("puffing_tom_ride", Speaker.NARRATOR, 147),

    FLAG_BURNED("flag_burned", Speaker.NARRATOR, 171),

    ICEBURG_NIGHT("iceburg_night", Speaker.ICEBURG, 185),
    ICEBURG_TICKET("iceburg_ticket", Speaker.ICEBURG, 183),
    ICEBURG_THANKS("iceburg_thanks", Speaker.ICEBURG, 205),
    FRANKY_GIFT("franky_gift", Speaker.FRANKY, 151),

    HATTORI_IDLE("hattori_idle", Speaker.HATTORI, 119),

    LUCCI_REVEAL("lucci_reveal", Speaker.LUCCI, 171),
    LUCCI_BOSS("lucci_boss", Speaker.LUCCI, 133),
    LUCCI_PHASE_2("lucci_phase_2", Speaker.LUCCI, 119),
    LUCCI_PHASE_3("lucci_phase_3", Speaker.LUCCI, 75),
    LUCCI_DEFEAT("lucci_defeat", Speaker.LUCCI, 61),

    KAKU_IDLE("kaku_idle", Speaker.KAKU, 117),
    KAKU_BOSS("kaku_boss", Speaker.KAKU, 135),
    KAKU_DEFEAT("kaku_defeat", Speaker.KAKU, 63),
    KALIFA_IDLE("kalifa_idle", Speaker.KALIFA, 137),
    KALIFA_BOSS("kalifa_boss", Speaker.KALIFA, 117),
    KALIFA_DEFEAT("kalifa_defeat", Speaker.KALIFA, 37),
    BLUENO_IDLE("blueno_idle", Speaker.BLUENO, 171),
    BLUENO_BOSS("blueno_boss", Speaker.BLUENO, 129),
    BLUENO_DEFEAT("blueno_defeat", Speaker.BLUENO, 37),

    LOKI_CHAINED("loki_chained", Speaker.LOKI, 165),
    LOKI_FREED("loki_freed", Speaker.LOKI, 147),
    LOKI_GIFT("loki_gift", Speaker.LOKI, 69),
    /**
     * The numbered LOKI_LINE ids differ only in their last digit, 0 to 5. Each one still needs its
     * own sound entry and subtitle entry.
     */
    LOKI_LINE_0("loki_line_0", Speaker.LOKI, 131),
    LOKI_LINE_1("loki_line_1", Speaker.LOKI, 145),
    LOKI_LINE_2("loki_line_2", Speaker.LOKI, 119),
    LOKI_LINE_3("loki_line_3", Speaker.LOKI, 117),
    LOKI_LINE_4("loki_line_4", Speaker.LOKI, 157),
    LOKI_LINE_5("loki_line_5", Speaker.LOKI, 119);

    /** Palette de couleurs du speaker + clé de nom (affiché dans le chat). */
    public enum Speaker {
        /**
         * Constructor arguments are the id used in the speaker name key, the name colour and the
         * subtitle text colour. For example, NARRATOR's name comes from
         * roadtolaughtale.speaker.narrator in bold gold, and its lines appear in gray.
         */
        NARRATOR("narrator", ChatFormatting.GOLD, ChatFormatting.GRAY),
        ROGER("roger", ChatFormatting.RED, ChatFormatting.WHITE),
        GUARDIAN("guardian", ChatFormatting.DARK_AQUA, ChatFormatting.GRAY),
        ROGER_ECHO("roger_echo", ChatFormatting.DARK_RED, ChatFormatting.GRAY),
        PIRATE("pirate", ChatFormatting.DARK_GREEN, ChatFormatting.GRAY),
        CAPTAIN("captain", ChatFormatting.DARK_PURPLE, ChatFormatting.WHITE),
        ICEBURG("iceburg", ChatFormatting.DARK_AQUA, ChatFormatting.WHITE),
        SHIPWRIGHT("shipwright", ChatFormatting.GOLD, ChatFormatting.WHITE),
        VIVI("vivi", ChatFormatting.AQUA, ChatFormatting.WHITE),
        COBRA("cobra", ChatFormatting.YELLOW, ChatFormatting.WHITE),
        GAN_FALL("gan_fall", ChatFormatting.GRAY, ChatFormatting.WHITE),
        CONIS("conis", ChatFormatting.WHITE, ChatFormatting.GRAY),
        RAYLEIGH("rayleigh", ChatFormatting.WHITE, ChatFormatting.GRAY),
        COATER("coater", ChatFormatting.LIGHT_PURPLE, ChatFormatting.WHITE),
        NEPTUNE("neptune", ChatFormatting.DARK_GREEN, ChatFormatting.WHITE),
        JINBE("jinbe", ChatFormatting.BLUE, ChatFormatting.WHITE),
        HISTORIAN("historian", ChatFormatting.DARK_PURPLE, ChatFormatting.GRAY),
        FRANKY("franky", ChatFormatting.AQUA, ChatFormatting.WHITE),
        LUCCI("lucci", ChatFormatting.DARK_GRAY, ChatFormatting.WHITE),
        HATTORI("hattori", ChatFormatting.WHITE, ChatFormatting.GRAY),
        KAKU("kaku", ChatFormatting.GOLD, ChatFormatting.WHITE),
        KALIFA("kalifa", ChatFormatting.LIGHT_PURPLE, ChatFormatting.WHITE),
        BLUENO("blueno", ChatFormatting.DARK_GREEN, ChatFormatting.WHITE),
        LOKI("loki", ChatFormatting.GOLD, ChatFormatting.WHITE);

        /**
         * Suffix of the translation key roadtolaughtale.speaker.<id>. It is separate from the
         * VoiceLine ids, so many lines share one speaker name.
         */
        private final String id;
        /**
         * Applied together with BOLD to the speaker's name in getName.
         */
        private final ChatFormatting nameColor;
        /**
         * Applied to the subtitle part of getChatLine, not to the name.
         */
        private final ChatFormatting textColor;

        Speaker(String id, ChatFormatting nameColor, ChatFormatting textColor) {
            this.id = id;
            this.nameColor = nameColor;
            this.textColor = textColor;
        }

        /** Nom du speaker affiché en gras dans sa couleur de panel. */
        public Component getName() {
            // A new component is built on every call from the speaker key, then styled with
            // nameColor and bold. For ROGER the key is roadtolaughtale.speaker.roger, shown in
            // bold red.
            return Component.m_237115_("roadtolaughtale.speaker." + id)
                    .m_130944_(nameColor, ChatFormatting.BOLD);
        }

        public ChatFormatting getTextColor() {
            // Read by VoiceLine.getChatLine to colour the subtitle text that follows the name.
            return textColor;
        }
    }

    /**
     * Key into RTLSounds.VOICES and VOICES_FR, and suffix of the subtitle translation key.
     */
    private final String id;
    private final Speaker speaker;
    /**
     * Length in ticks, declared per constant and passed straight through the constructor. It is
     * not measured from the audio, so it has to be updated by hand if a recording changes length.
     */
    private final int durationTicks;

    VoiceLine(String id, Speaker speaker, int durationTicks) {
        this.id = id;
        this.speaker = speaker;
        this.durationTicks = durationTicks;
    }

    /** Id technique (= clé du son dans RTLSounds + clé de sous-titre). */
    public String getId() {
        return id;
    }

    public Speaker getSpeaker() {
        return speaker;
    }

    /** Durée de la réplique en ticks. */
    public int getDurationTicks() {
        return durationTicks;
    }

    /** Le son par défaut de cette réplique. */
    public RegistryObject<SoundEvent> getSound() {
        // The result depends only on the id string matching a key in RTLSounds.VOICES.
        return RTLSounds.VOICES.get(id);
    }

    /**
     * Son de cette réplique en version française si demandée et disponible ;
     * sinon se rabat sur le son par défaut.
     */
    public RegistryObject<SoundEvent> getSound(boolean french) {
        // When french is false, the French map is never consulted and fr stays null, which forces
        // the default sound. When french is true, a null result from VOICES_FR, meaning no French
        // entry for this id, also falls back to the default.
        RegistryObject<SoundEvent> fr = french ? RTLSounds.VOICES_FR.get(id) : null;
        return fr != null ? fr : getSound();
    }

    /** Le sous-titre traduisible de la réplique. */
    public Component getSubtitle() {
        // Built on every call from the id. For example, ROGER_LAUGH gives the key
        // roadtolaughtale.voice.roger_laugh.
        return Component.m_237115_("roadtolaughtale.voice." + id);
    }

    /** Réplique formatée pour le chat : {@code <Nom> {texte}} dans la couleur du panel. */
    public Component getChatLine() {
        // Starts from an empty component and appends three parts in order: the bold coloured
        // speaker name, a single space in dark gray, and the subtitle coloured with the speaker's
        // text colour. For KAKU_BOSS this gives Kaku's name in bold gold, then the kaku_boss
        // subtitle in white.
        return Component.m_237119_()
                .m_7220_(speaker.getName())
                .m_7220_(Component.m_237113_(" ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(getSubtitle().m_6881_().m_130940_(speaker.getTextColor()));
    }
}
