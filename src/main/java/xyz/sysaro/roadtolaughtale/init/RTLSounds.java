package xyz.sysaro.roadtolaughtale.init;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.RegistryObject;

import xyz.sysaro.roadtolaughtale.story.VoiceLine;

/** Sound event registry: every custom sound in the mod. */
public final class RTLSounds {

    /** Voice lines, one per {@link VoiceLine}, keyed by that line's id and registered as {@code voice.<id>}. */
    public static final Map<String, RegistryObject<SoundEvent>> VOICES = new HashMap<>();

    /** French twins of {@link #VOICES}, registered under {@code voice_fr.<id>}. */
    public static final Map<String, RegistryObject<SoundEvent>> VOICES_FR = new HashMap<>();

    /**
     * These registrations happen in declaration order as the class initializes. The VOICES maps
     * are declared above, so they exist before the static block fills them.
     */
    public static final RegistryObject<SoundEvent> PONEGLYPH_READ = sound("poneglyph_read");
    public static final RegistryObject<SoundEvent> ROAD_UNLOCK = sound("road_unlock");
    public static final RegistryObject<SoundEvent> POSE_SPIN = sound("pose_spin");
    public static final RegistryObject<SoundEvent> LAUGH_TALE_OPEN = sound("laugh_tale_open");
    public static final RegistryObject<SoundEvent> TREASURE_CHIME = sound("treasure_chime");

    // Roger and guardian footfalls, wake-up and vitals.
    public static final RegistryObject<SoundEvent> ROGER_STEP = sound("roger_step");
    public static final RegistryObject<SoundEvent> ROGER_HURT = sound("roger_hurt");
    public static final RegistryObject<SoundEvent> ROGER_DEATH = sound("roger_death");
    public static final RegistryObject<SoundEvent> GUARDIAN_WAKE = sound("guardian_wake");
    public static final RegistryObject<SoundEvent> GUARDIAN_HURT = sound("guardian_hurt");
    public static final RegistryObject<SoundEvent> GUARDIAN_DEATH = sound("guardian_death");

    // Music tracks ("music." prefix).
    public static final RegistryObject<SoundEvent> LAUGH_TALE_MUSIC = sound("music.laugh_tale");
    public static final RegistryObject<SoundEvent> ROGER_MUSIC = sound("music.roger");

    // Ambience + world SFX.
    public static final RegistryObject<SoundEvent> SHIP_CREAK = sound("ship_creak");
    public static final RegistryObject<SoundEvent> TRAIN_WHISTLE = sound("train_whistle");
    public static final RegistryObject<SoundEvent> TRAIN_CHUG = sound("train_chug");
    public static final RegistryObject<SoundEvent> ROCKET_WHOOSH = sound("rocket_whoosh");
    public static final RegistryObject<SoundEvent> DEN_DEN_RING = sound("den_den_ring");

    // Short one-shots: fanfare, war horn, cannon and hammering.
    public static final RegistryObject<SoundEvent> FANFARE = sound("fanfare");
    public static final RegistryObject<SoundEvent> WAR_HORN = sound("war_horn");
    public static final RegistryObject<SoundEvent> CANNON_SHOT = sound("cannon_shot");
    public static final RegistryObject<SoundEvent> HAMMERING = sound("hammering");

    // Haki-related cues.
    public static final RegistryObject<SoundEvent> LOGIA_PASS = sound("logia_pass");
    public static final RegistryObject<SoundEvent> HAKI_FALL = sound("haki_fall");

    static {
        // Each VoiceLine adds two sound events, an English one and a French one. A repeated line
        // id fails as a duplicate registration before either map is updated. This block must stay
        // below the two map fields, or put() would hit a null map.
        for (VoiceLine line : VoiceLine.values()) {
            VOICES.put(line.getId(), sound("voice." + line.getId()));
            VOICES_FR.put(line.getId(), sound("voice_fr." + line.getId()));
        }
    }

    private RTLSounds() {}

    /**
     * The name serves as both the registry path and the event's location. For example,
     * "music.laugh_tale" becomes roadtolaughtale:music.laugh_tale, and the sound definition must
     * use that same key.
     */
    private static RegistryObject<SoundEvent> sound(String name) {
        return RTLRegistry.SOUNDS.register(
                name, () -> SoundEvent.m_262824_(new ResourceLocation("roadtolaughtale", name)));
    }

    /** Triggers class init so the sounds register with the sound-event registry. */
    public static void init() {}
}
