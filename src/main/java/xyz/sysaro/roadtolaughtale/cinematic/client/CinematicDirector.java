/*
 * Plays a server-started cinematic on the client. start parses the definition and swaps any
 * running scene for a Running instance, which snapshots the player's view settings at
 * construction. Each client tick advances the FX clock, the chapter-card queue and then the scene,
 * while each render frame places the scripted camera. A scene waits out loading screens (and, for
 * a staged scene, the arrival in the target dimension) before reporting Ready, then fires its
 * timed events and drives puppets, particle emitters and repeated sounds. It ends on a matching
 * Stop, when its tick budget runs out, or on reset, and end restores the snapshot.
 */
package xyz.sysaro.roadtolaughtale.cinematic.client;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.CinematicDef;
import xyz.sysaro.roadtolaughtale.cinematic.CinematicNetwork;

/**
 * Joue une cinématique côté client : snapshot des réglages, verrouillage du joueur, caméra scriptée, évènements
 * (transitions/son/particules/figurants) et restauration en fin de scène. Si la définition est illisible, on répond
 * {@code Skip} au serveur.
 */
@OnlyIn(Dist.CLIENT)
public final class CinematicDirector {

    /** Ticks de maintien de la touche jump pour passer (≈1 s). */
    private static final int SKIP_HOLD = 20;

    /**
     * The single scene being played, or null when none is. start replaces it, while stop, tick and
     * reset clear it after calling end.
     */
    @Nullable
    private static Running current;

    private CinematicDirector() {}

    /**
     * On a parse failure the server is sent Skip for this session so it does not wait for a Ready
     * that will never come, and the current scene is left untouched.
     */
    public static void start(CinematicNetwork.Start msg) {
        CinematicDef def;
        try {
            def = CinematicDef.parse(msg.id(), msg.json());
        } catch (RuntimeException e) {
            RoadToLaughTale.LOGGER.error("Cinematique {} illisible cote client", msg.id(), e);
            CinematicNetwork.sendToServer(new CinematicNetwork.Skip(msg.session()));
            return;
        }
        // The previous scene is ended before the new Running is built because the constructor
        // snapshots hideGui, camera type and yaw/pitch. Ending first restores those, so the new
        // snapshot captures the player's real settings rather than the forced first-person of the
        // old scene.
        if (current != null) current.end(false);
        current = new Running(msg, def);
    }

    /**
     * File bornée de cartes de chapitre : une seule à l'écran à la fois, les suivantes s'enchaînent dans l'ordre.
     */
    private static final ArrayDeque<CinematicNetwork.Card> CARDS = new ArrayDeque<>();

    /**
     * Cards wait while a title is showing. Example: with a title on screen and 4 cards queued, a
     * fifth arriving card is dropped, not queued.
     */
    public static void card(CinematicNetwork.Card msg) {
        // Affichage immédiat si rien n'est à l'écran ni en attente, sinon mise en file.
        if (CinematicFx.title == null && CARDS.isEmpty()) {
            show(msg);
        } else if (CARDS.size() < 4) {
            CARDS.add(msg);
        } // au-delà de 4 en attente, on jette
    }

    /**
     * The title and subtitle arrive as JSON text, and an empty subtitle string means none. Alpha
     * is masked off the colour, and the card uses the same slight inward punch as a chapter title
     * event.
     */
    private static void show(CinematicNetwork.Card card) {
        Component title = Component.Serializer.m_130701_(card.title());
        Component subtitle = card.subtitle().isEmpty() ? null : Component.Serializer.m_130701_(card.subtitle());
        // A title that fails to parse drops the whole card silently, after the subtitle has
        // already been parsed.
        if (title == null) return;
        CinematicFx.title(new CinematicFx.Title(title, subtitle, "chapter", card.color() & 0xFFFFFF, CinematicFx.clock, card.duration()));
        CinematicFx.punch(-0.05F, 36);
    }

    /**
     * Server-pushed one-off effects keyed by msg.type(), with codes 0 to 4. Any other code does
     * nothing.
     */
    public static void fx(CinematicNetwork.Fx msg) {
        Minecraft mc = Minecraft.m_91087_();
        boolean cinematic = running() != null;
        switch (msg.type()) {
            // Uses the larger of the incoming amount and what CinematicFx.shake(0) returns, so a
            // weak shake does not shrink a stronger one.
            case 0 -> CinematicFx.shake(Math.max(msg.amount(), CinematicFx.shake(0)), msg.duration());
            case 1 -> {
                // Pas de flash en milieu de cinématique, ni quand l'option du joueur les masque.
                boolean epileptic = mc.f_91066_.m_231935_().m_231551_();
                if (!cinematic && !epileptic) CinematicFx.fade(msg.color(), msg.amount(), 0, msg.duration());
            }
            case 2 -> CinematicFx.punch(msg.amount(), msg.duration());
            case 3 -> Shockwaves.add(new Vec3(msg.x(), msg.y(), msg.z()), msg.amount(), msg.duration(), msg.color());
            case 4 -> {
                // The vignette is suppressed while a scene runs, just as the flash above is.
                if (!cinematic) CinematicFx.VIGNETTE.go(msg.amount(), 0, msg.duration());
            }
        }
    }

    /**
     * The session must match. A late Stop from an earlier scene is ignored, so it cannot end the
     * scene that replaced it.
     */
    public static void stop(CinematicNetwork.Stop msg) {
        if (current != null && current.session == msg.session()) {
            current.end(msg.skipped());
            current = null;
        }
    }

    /**
     * Package-level accessors used by the other client classes to tell whether a scene is playing
     * and to reach it.
     */
    static boolean active() { return current != null; }
    @Nullable
    static Running running() { return current; }

    // ---------------------------------------------------------------- ticks

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91104_()) return; // pause : l'horloge FX gèle
        CinematicFx.tick();
        // Plus de titre à l'écran mais des cartes en attente : on affiche la suivante.
        if (CinematicFx.title == null && !CARDS.isEmpty()) show(CARDS.poll());
        // A false return from Running.tick means the budget is spent or a skip went unanswered.
        // The scene is then ended as skipped.
        if (current != null && !current.tick(mc)) {
            current.end(true); // durée dépassée ou skip resté sans réponse
            current = null;
        }
    }

    /** Pose la caméra scriptée pour le frame en cours. */
    public static void renderTick(float partial) {
        // current is read once into a local so the frame uses one consistent scene reference.
        Running r = current;
        if (r != null) r.frame(Minecraft.m_91087_(), partial);
    }

    /** Remise à zéro complète : scène en cours, cartes en attente et calques. */
    public static void reset() {
        // The scene is ended with skipped=false before the cards and overlays are wiped.
        Running r = current;
        if (r != null) {
            r.end(false);
            current = null;
        }
        CARDS.clear();
        CinematicFx.reset();
    }

    // ------------------------------------------------------------ la scène

    static final class Running {
        /**
         * Matched against Stop and sent back in Ready and Skip so the server can tell scenes
         * apart.
         */
        final int session;
        final CinematicDef def;
        /**
         * Origin and heading that ANCHOR-space positions, yaws and velocities are translated and
         * rotated by.
         */
        final Vec3 anchor;
        final float anchorYaw;
        /**
         * Entity id of the focus, or -1 when there is none. It is resolved fresh each time through
         * focusPos.
         */
        final int focusId;
        final boolean skippable;

        /**
         * Scene time in ticks. It only increases at the end of a tick that is neither waiting nor
         * entering the stage, so loading pauses the timeline.
         */
        int tick;
        private int eventIndex;
        /**
         * waitPhase is 0 for the initial load and 1 after the stage switch. waitTicks caps each
         * wait at 300 ticks.
         */
        private boolean waiting = true; // attente de la fin du chargement avant de jouer
        private int waitPhase;
        private int waitTicks;
        /**
         * Ensures the stage transition is handled only once per scene.
         */
        private boolean staged;

        @Nullable
        private CinematicCamera camera;
        private final Puppets puppets = new Puppets();
        /**
         * Last evaluated camera shot, or null whenever the scripted camera is not in control.
         */
        @Nullable CameraPath.Shot shot;
        /**
         * Previous yaw fed back into CameraPath.evaluate so each new shot is computed from the
         * last one.
         */
        private float lastYaw;

        // ---- snapshot
        private final boolean savedHideGui;
        /**
         * Values captured at construction and written back by end.
         */
        private final CameraType savedCameraType;
        private final float lockedYaw, lockedPitch;
        /**
         * Requested post shader and how many load attempts keepPost has spent on it.
         */
        @Nullable private ResourceLocation post;
        private int postTries;
        @Nullable private SoundInstance music;
        /**
         * Time of day forced each tick by applyOverrides. Null leaves time alone.
         */
        @Nullable private Long dayTime;
        /**
         * savedRain stays -1 until a weather event first saves the level's values, and end
         * restores weather only when it is 0 or more.
         */
        private float savedRain = -1, savedThunder;
        @Nullable Integer fogColor;
        /**
         * -1 means no fog distance set. A fog event writes all three fields at once.
         */
        float fogNear = -1, fogFar = -1;

        // ---- ambiances répétées
        private final List<Emitter> emitters = new ArrayList<>();
        private final List<Repeat> repeats = new ArrayList<>();

        // ---- skip
        private int skipHeld;
        private boolean skipSent;
        private int skipWait;

        /**
         * With no player, the locked yaw and pitch fall back to 0.
         */
        Running(CinematicNetwork.Start msg, CinematicDef def) {
            Minecraft mc = Minecraft.m_91087_();
            this.session = msg.session();
            this.def = def;
            this.anchor = new Vec3(msg.ax(), msg.ay(), msg.az());
            this.anchorYaw = msg.anchorYaw();
            this.focusId = msg.focusId();
            this.skippable = msg.skippable();

            savedHideGui = mc.f_91066_.f_92062_;
            savedCameraType = mc.f_91066_.m_92176_();
            lockedYaw = mc.f_91074_ != null ? mc.f_91074_.m_146908_() : 0;
            lockedPitch = mc.f_91074_ != null ? mc.f_91074_.m_146909_() : 0;
            lastYaw = lockedYaw;

            // Calque de départ plein si la définition déclare une couleur ; titre et sous-titres précédents effacés.
            if (def.startColor != 0) {
                CinematicFx.fadeColor = def.startColor & 0xFFFFFF;
                CinematicFx.FADE.set(1f);
            }
            CinematicFx.title = null;
            CinematicFx.LINES.clear();
        }

        // ------------------------------------------------------------ tick

        boolean tick(Minecraft mc) {
            ClientLevel level = mc.f_91073_;
            if (level == null || mc.f_91074_ == null) return true;

            mc.f_91066_.f_92062_ = false;
            lockPlayer(mc);
            handleSkip(mc);

            if (waiting) {
                waitTicks++;
                // Phase 0 only needs loading screens gone. Phase 1 also needs the level to be in
                // the stage dimension.
                boolean ready = waitPhase == 0
                        ? notLoading(mc)
                        : notLoading(mc) && inStage(level);
                // While not ready, the camera stays with the player. Example: in phase 1, if the
                // dimension never matches, the wait ends on the 300th tick without sending Ready
                // and the scene plays on anyway.
                if (!ready && waitTicks < 300) {
                    releaseCamera(mc);
                    return true;
                }
                waiting = false;
                if (ready) CinematicNetwork.sendToServer(new CinematicNetwork.Ready(session, waitPhase));
                // sinon : délai dépassé, on force la suite.
            }

            // Once tick reaches the stage time, puppets are cleared and the camera released before
            // waiting in phase 1. The early return means events at that tick fire only after the
            // wait ends.
            if (def.stage != null && !staged && tick >= def.stage.at()) {
                staged = true;
                waiting = true;
                waitPhase = 1;
                waitTicks = 0;
                puppets.clear(level);
                releaseCamera(mc);
                return true;
            }

            // Events are consumed in list order and the loop stops at the first event whose t is
            // later than tick, so the list must be sorted by t. All events sharing a tick fire
            // together, and a failing one is logged and skipped so later events still run.
            while (eventIndex < def.events.size() && def.events.get(eventIndex).t() <= tick) {
                try {
                    event(mc, level, def.events.get(eventIndex));
                } catch (RuntimeException e) {
                    RoadToLaughTale.LOGGER.error("Cinematique {} : evenement {} en erreur", def.id, def.events.get(eventIndex).type(), e);
                }
                eventIndex++;
            }
            puppets.tick(level, tick);
            tickEmitters(mc, level);
            tickRepeats(mc);
            applyOverrides(mc, level);

            tick++;
            // Ends the scene 100 ticks past its duration, or 60 ticks after a Skip with no Stop.
            // Example: with duration 200, the call that raises tick to 301 returns false. skipWait
            // only counts ticks that reach this line.
            return tick <= def.duration + 100 && (!skipSent || ++skipWait < 60);
        }

        /**
         * Compares the level's dimension location with the one the stage names. A scene with no
         * stage is never in it.
         */
        private boolean inStage(ClientLevel level) {
            return def.stage != null && level.m_46472_().m_135782_().equals(def.stage.dimension());
        }

        /**
         * Loading is judged only by which screen is open, the level-receiving or the progress
         * screen.
         */
        private static boolean notLoading(Minecraft mc) {
            return !(mc.f_91080_ instanceof ReceivingLevelScreen) && !(mc.f_91080_ instanceof ProgressScreen);
        }

        /**
         * Writing the previous-tick yaw and pitch as well keeps interpolation from drifting the
         * view between ticks. Camera type is forced every tick and restored by end from the
         * snapshot.
         */
        private void lockPlayer(Minecraft mc) {
            // Première personne forcée ; tant que la caméra scriptée tourne, yaw/pitch du joueur (et leurs valeurs
            // précédentes) restent figés.
            if (mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            if (cameraOn() && mc.f_91074_ != null) {
                mc.f_91074_.m_146922_(lockedYaw);
                mc.f_91074_.m_146926_(lockedPitch);
                mc.f_91074_.f_19859_ = lockedYaw;
                mc.f_91074_.f_19860_ = lockedPitch;
            }
        }

        /**
         * Hides the gauge with -1 when skipping is not allowed or already sent.
         */
        private void handleSkip(Minecraft mc) {
            if (!skippable || skipSent) {
                CinematicFx.skipProgress = -1;
                return;
            }
            // Maintien : +1 par tick ; relâché : -2 par tick. La jauge reste cachée les 10 premiers ticks tant que
            // rien n'est maintenu.
            boolean held = mc.f_91080_ == null && mc.f_91066_.f_92089_.m_90857_();
            skipHeld = held ? skipHeld + 1 : Math.max(0, skipHeld - 2);
            CinematicFx.skipProgress = tick > 10 || skipHeld > 0 ? skipHeld / (float) SKIP_HOLD : -1;
            // After 20 held ticks the Skip is sent once and a fade to black starts over 8 ticks.
            // The scene keeps playing until the server's Stop or the 60-tick wait in tick.
            if (skipHeld >= SKIP_HOLD) {
                skipSent = true;
                CinematicFx.skipProgress = -1;
                CinematicFx.fade(0x000000, -1, 1, 8); // respiration avant la restauration
                CinematicNetwork.sendToServer(new CinematicNetwork.Skip(session));
            }
        }

        /** Les calques adoptent la caméra quand le script en a une — et l'abandonnent pendant les paliers. */
        boolean cameraOn() {
            return !waiting && CameraPath.active(def.camera, tick);
        }

        /** Pose la caméra scriptée à chaque rendu, avec le partialTick du frame. */
        void frame(Minecraft mc, float partial) {
            ClientLevel level = mc.f_91073_;
            LocalPlayer player = mc.f_91074_;
            if (level == null || player == null || !cameraOn()) {
                shot = null;
                releaseCamera(mc);
                return;
            }
            // partial is ignored while paused so the camera does not slide, and time is clamped to
            // the duration. Example: tick 40 with partial 0.5 evaluates at 40.5.
            float time = Math.min(tick + (mc.m_91104_() ? 0 : partial), def.duration);
            CameraPath.Frame frame = new CameraPath.Frame(anchor, anchorYaw, player.m_20318_(partial), focusPos(level, partial));
            CameraPath.Shot next = CameraPath.evaluate(def.camera, time, frame, lastYaw);
            if (next == null) {
                shot = null;
                releaseCamera(mc); // sortie de chemin = retour au joueur
                return;
            }
            shot = next;
            lastYaw = next.yaw();

            // The camera entity is rebuilt when the level changes, as after a staged dimension
            // switch, since it belongs to one level.
            if (camera == null || camera.m_9236_() != level) camera = new CinematicCamera(level);
            camera.place(next.eye(), next.yaw(), next.pitch());
            if (mc.m_91288_() != camera) mc.m_91118_(camera);
            // Runs every frame so a shader replaced by something else is reloaded, within
            // keepPost's attempt limit.
            keepPost(mc); // réapplique le shader s'il a été remplacé
        }

        private void releaseCamera(Minecraft mc) {
            // Only reclaims the view from our own camera, so another view set by other code is
            // left alone.
            if (camera != null && mc.m_91288_() == camera && mc.f_91074_ != null) mc.m_91118_(mc.f_91074_);
        }

        @Nullable
        private Vec3 focusPos(ClientLevel level, float partial) {
            // Returns null for no focus and also when the entity is not loaded in this level.
            if (focusId == -1) return null;
            Entity focus = level.m_6815_(focusId);
            return focus == null ? null : focus.m_20318_(partial);
        }

        // ------------------------------------------------------- events

        private Vec3 world(Minecraft mc, JsonObject data, String key, Vec3 fallback) {
            // The focus is taken at partial 1, the current tick's position, since events run once
            // per tick rather than per frame.
            CinematicDef.Space space = space(data);
            Vec3 local = CinematicDef.vec(data, key, fallback);
            Vec3 self = mc.f_91074_ != null ? mc.f_91074_.m_20182_() : null;
            Vec3 foc = mc.f_91073_ != null ? focusPos(mc.f_91073_, 1) : null;
            return CinematicDef.toWorld(local, space, anchor, anchorYaw, self, foc);
        }

        private static CinematicDef.Space space(JsonObject data) {
            // The default is "anchor" and matching ignores case. Any unknown name also falls back
            // to ANCHOR.
            String s = GsonHelper.m_13851_(data, "space", "anchor");
            for (CinematicDef.Space value : CinematicDef.Space.values()) {
                if (value.name().equalsIgnoreCase(s)) return value;
            }
            return CinematicDef.Space.ANCHOR;
        }

        /** Un yaw écrit "ancre-relatif" doit tourner avec la scène, pas tout seul dans le monde. */
        private float yaw(JsonObject data, String key, float fallback) {
            float v = GsonHelper.m_13820_(data, key, fallback);
            // Example: yaw 90 with anchorYaw 30 gives 120, except in WORLD space where it stays
            // 90.
            return space(data) == CinematicDef.Space.WORLD ? v : v + anchorYaw;
        }

        private void event(Minecraft mc, ClientLevel level, CinematicDef.Event event) {
            JsonObject d = event.data();
            // Event types not listed fall through to the empty default and do nothing.
            switch (event.type()) {
                case "fade" -> CinematicFx.fade(CinematicDef.color(d, "color", 0xFF000000),
                        GsonHelper.m_13820_(d, "from", -1), GsonHelper.m_13820_(d, "to", 1),
                        GsonHelper.m_13824_(d, "duration", 20));
                case "letterbox" -> CinematicFx.LETTERBOX.go(-1,
                        GsonHelper.m_13855_(d, "show", true) ? 1 : 0, GsonHelper.m_13824_(d, "duration", 20));
                case "tint" -> {
                    CinematicFx.tintColor = CinematicDef.color(d, "color", 0xFFFFFF) & 0xFFFFFF;
                    CinematicFx.TINT.go(-1, GsonHelper.m_13820_(d, "strength", 0.3f),
                            GsonHelper.m_13824_(d, "duration", 20));
                }
                case "vignette" -> CinematicFx.VIGNETTE.go(-1, GsonHelper.m_13820_(d, "strength", 0.6f),
                        GsonHelper.m_13824_(d, "duration", 20));
                case "shake" -> CinematicFx.shake(GsonHelper.m_13820_(d, "intensity", 1f),
                        GsonHelper.m_13824_(d, "duration", 20));
                case "flash" -> CinematicFx.fade(CinematicDef.color(d, "color", 0xFFFFFFFF),
                        GsonHelper.m_13820_(d, "strength", 0.85f), 0,
                        GsonHelper.m_13824_(d, "duration", 12));
                case "punch" -> CinematicFx.punch(GsonHelper.m_13820_(d, "amount", 0.12f),
                        GsonHelper.m_13824_(d, "duration", 14));
                case "shockwave" -> {
                    Vec3 pos = world(mc, d, "pos", Vec3.f_82478_);
                    float radius = GsonHelper.m_13820_(d, "radius", 12);
                    int dur = GsonHelper.m_13824_(d, "duration", 30);
                    // "shock" maps to 1 and "gold" to 2. "haki" and any other value give 0.
                    int kind = switch (GsonHelper.m_13851_(d, "kind", "haki")) {
                        case "shock" -> 1;
                        case "gold" -> 2;
                        default -> 0;
                    };
                    Shockwaves.add(pos, radius, dur, kind);
                }
                case "title" -> {
                    CinematicFx.title(new CinematicFx.Title(
                            text(d, "title"), d.has("subtitle") ? text(d, "subtitle") : null,
                            GsonHelper.m_13851_(d, "style", "chapter"),
                            CinematicDef.color(d, "color", 0xFFF2C94C) & 0xFFFFFF,
                            CinematicFx.clock, GsonHelper.m_13824_(d, "duration", 100)));
                    // The boss style gets a stronger outward punch.
                    if ("boss".equals(GsonHelper.m_13851_(d, "style", "chapter"))) CinematicFx.punch(0.14f, 16);
                    else CinematicFx.punch(-0.05f, 36); // un infime pincement de l'image avec le titre
                }
                case "subtitle" -> CinematicFx.line(new CinematicFx.Line(
                        d.has("speaker") ? text(d, "speaker") : null,
                        CinematicDef.color(d, "color", 0xFFFFD27A) & 0xFFFFFF,
                        text(d, "text"), CinematicFx.clock, GsonHelper.m_13824_(d, "duration", 60)));
                case "post" -> setPost(mc, GsonHelper.m_13851_(d, "shader", ""));
                case "fog" -> {
                    // Seuls les scripts qui l'écrivent touchent au brouillard (teinte OU portée).
                    fogColor = d.has("color") ? CinematicDef.color(d, "color", 0x000000) & 0xFFFFFF : null;
                    // An event that only sets the colour still resets near and far to -1.
                    fogNear = GsonHelper.m_13820_(d, "near", -1);
                    fogFar = GsonHelper.m_13820_(d, "far", -1);
                }
                // Only stored here. applyOverrides writes it to the level every tick so it holds
                // for the scene.
                case "time" -> dayTime = GsonHelper.m_13828_(d, "value", 6000L);
                case "weather" -> {
                    // The pre-scene rain and thunder are saved only on the first weather event, so
                    // later events cannot overwrite what end restores.
                    if (savedRain < 0) {
                        savedRain = level.m_46722_(1f);
                        savedThunder = level.m_46661_(1f);
                    }
                    level.m_46734_(GsonHelper.m_13820_(d, "rain", 0f));
                    level.m_46707_(GsonHelper.m_13820_(d, "thunder", 0f));
                }
                case "sound" -> {
                    sound(mc, d);
                    int repeat = GsonHelper.m_13824_(d, "repeat", 0);
                    // The sound plays once now, then repeat more times. Example: repeat 3 every 10
                    // gives 4 plays in total. The first repeat comes on the tenth tickRepeats
                    // call, and that count includes this event's own tick.
                    if (repeat > 0) repeats.add(new Repeat(d, repeat, Math.max(1, GsonHelper.m_13824_(d, "every", 10))));
                }
                case "music" -> music(mc, d);
                case "particles" -> {
                    // The first burst always fires now. Example: duration 5 gives this burst plus
                    // 4 from tickEmitters, the first of which runs later in this same tick.
                    Emitter em = new Emitter(d, GsonHelper.m_13824_(d, "duration", 1));
                    emit(mc, level, em); // toujours une rafale immédiate
                    if (em.remaining > 1) emitters.add(em);
                }
                case "lightning" -> Puppets.lightning(level, world(mc, d, "pos", Vec3.f_82478_));
                case "spawn" -> puppets.spawn(level, GsonHelper.m_13906_(d, "id"), d,
                        world(mc, d, "pos", Vec3.f_82478_), yaw(d, "yaw", 0));
                case "crowd" -> puppets.crowd(level, d, world(mc, d, "from", Vec3.f_82478_),
                        world(mc, d, "to", Vec3.f_82478_),
                        d.has("face") ? world(mc, d, "face", Vec3.f_82478_) : null, yaw(d, "yaw", 0));
                case "remove" -> puppets.remove(level, GsonHelper.m_13851_(d, "target", "*"));
                case "move" -> puppets.move(GsonHelper.m_13906_(d, "target"),
                        Puppets.path(GsonHelper.m_13933_(d, "path"), local ->
                                CinematicDef.toWorld(local, space(d), anchor, anchorYaw,
                                        mc.f_91074_ != null ? mc.f_91074_.m_20182_() : null,
                                        focusPos(level, 1))),
                        tick, GsonHelper.m_13824_(d, "duration", 40), GsonHelper.m_13855_(d, "face", true));
                case "face" -> puppets.face(GsonHelper.m_13906_(d, "target"),
                        d.has("look") ? world(mc, d, "look", Vec3.f_82478_) : null,
                        d.has("yaw") ? yaw(d, "yaw", 0) : null);
                case "anim" -> puppets.anim(GsonHelper.m_13906_(d, "target"),
                        GsonHelper.m_13851_(d, "controller", null), GsonHelper.m_13906_(d, "anim"));
                case "action" -> puppets.action(GsonHelper.m_13906_(d, "target"),
                        GsonHelper.m_13851_(d, "action", null),
                        d.has("bounce") ? GsonHelper.m_13912_(d, "bounce") : null);
                default -> {}
            }
        }

        /**
         * The literal flag picks raw text over a translation key, and a missing key yields an
         * empty string.
         */
        private static Component text(JsonObject d, String key) {
            String value = GsonHelper.m_13851_(d, key, "");
            return GsonHelper.m_13855_(d, "literal", false) ? Component.m_237113_(value) : Component.m_237115_(value);
        }

        // ------------------------------------------------------ audio/fx

        private void sound(Minecraft mc, JsonObject d) {
            // An unparsable id silently skips the sound.
            ResourceLocation id = ResourceLocation.m_135820_(GsonHelper.m_13851_(d, "sound", ""));
            if (id == null) return;
            float volume = GsonHelper.m_13820_(d, "volume", 1f);
            // The jitter spreads pitch evenly around the base. Example: pitch 1 with pitch_jitter
            // 0.4 gives 0.8 to 1.2.
            float pitch = GsonHelper.m_13820_(d, "pitch", 1f)
                    + (CinematicFx.RANDOM.m_188501_() - 0.5f) * GsonHelper.m_13820_(d, "pitch_jitter", 0f);
            SoundSource source = source(GsonHelper.m_13851_(d, "source", "ambient"));
            SoundInstance instance;
            // With a pos, the sound plays in the world with linear attenuation, offset
            // horizontally by up to half of spread each way.
            if (d.has("pos")) {
                Vec3 pos = world(mc, d, "pos", Vec3.f_82478_);
                double spread = GsonHelper.m_144742_(d, "spread", 0);
                pos = pos.m_82520_((CinematicFx.RANDOM.m_188500_() - 0.5) * spread, 0,
                        (CinematicFx.RANDOM.m_188500_() - 0.5) * spread);
                instance = new SimpleSoundInstance(id, source, volume, pitch, RandomSource.m_216327_(),
                        false, 0, SoundInstance.Attenuation.LINEAR, pos.f_82479_, pos.f_82480_, pos.f_82481_, false);
            } else {
                // Without a pos, the sound is relative to the listener at 0,0,0 with no
                // attenuation, so it plays at full level wherever the camera is.
                instance = new SimpleSoundInstance(id, source, volume, pitch, RandomSource.m_216327_(),
                        false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
            }
            mc.m_91106_().m_120367_(instance);
        }

        private void music(Minecraft mc, JsonObject d) {
            ResourceLocation id = ResourceLocation.m_135820_(GsonHelper.m_13851_(d, "sound", ""));
            if (id == null) return;
            mc.m_91397_().m_120186_(); // coupe la musique du jeu
            // A second music event stops the previous track before starting its own. The track
            // does not loop, and end stops it.
            if (music != null) mc.m_91106_().m_120399_(music);
            // Pas de fondu d'entrée : le niveau vit dans le gain du morceau.
            music = new SimpleSoundInstance(id, SoundSource.MUSIC, GsonHelper.m_13820_(d, "volume", 0.8f), 1,
                    RandomSource.m_216327_(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
            mc.m_91106_().m_120367_(music);
        }

        /**
         * Exact, case-sensitive match on the source's name. Anything unknown plays as AMBIENT.
         */
        private static SoundSource source(String name) {
            for (SoundSource value : SoundSource.values()) {
                if (value.m_12676_().equals(name)) return value;
            }
            return SoundSource.AMBIENT;
        }

        /**
         * remaining counts plays still due, and wait counts down ticks to the next one.
         */
        private static final class Repeat {
            final JsonObject data;
            final int every;
            int remaining;
            int wait;
            Repeat(JsonObject data, int remaining, int every) {
                this.data = data;
                this.remaining = remaining;
                this.every = every;
                this.wait = every;
            }
        }

        private void tickRepeats(Minecraft mc) {
            Iterator<Repeat> it = repeats.iterator();
            while (it.hasNext()) {
                Repeat r = it.next();
                // A sound plays when wait reaches 0, then wait reloads from every. The entry is
                // removed after its last play.
                if (--r.wait > 0) continue;
                sound(mc, r.data);
                r.wait = r.every;
                if (--r.remaining <= 0) it.remove();
            }
        }

        private static final class Emitter {
            final JsonObject data;
            int remaining;
            Emitter(JsonObject data, int duration) {
                this.data = data;
                // Clamped so a zero or negative duration still gives one burst.
                this.remaining = Math.max(1, duration);
            }
        }

        private void tickEmitters(Minecraft mc, ClientLevel level) {
            Iterator<Emitter> it = emitters.iterator();
            while (it.hasNext()) {
                Emitter e = it.next();
                // Decrementing before emitting makes the final tick remove the entry without a
                // burst.
                if (--e.remaining <= 0) {
                    it.remove();
                    continue;
                }
                emit(mc, level, e);
            }
        }

        private void emit(Minecraft mc, ClientLevel level, Emitter emitter) {
            JsonObject d = emitter.data;
            // Particles that cannot be resolved make the burst a no-op.
            ParticleOptions particle = particle(d);
            if (particle == null) return;
            Vec3 pos = world(mc, d, "pos", Vec3.f_82478_);
            int count = GsonHelper.m_13824_(d, "count", 8);
            double speed = GsonHelper.m_144742_(d, "speed", 0.05);
            // velocity turns with the anchor unless the data is in WORLD space, like positions.
            Vec3 velocity = CinematicDef.rotate(CinematicDef.vec(d, "velocity", Vec3.f_82478_),
                    space(d) == CinematicDef.Space.WORLD ? 0 : anchorYaw);
            Vec3 spread = CinematicDef.vec(d, "spread", new Vec3(0.5, 0.5, 0.5));
            double radius = GsonHelper.m_144742_(d, "radius", 2);
            double height = GsonHelper.m_144742_(d, "height", 4);
            String shape = GsonHelper.m_13851_(d, "shape", "point");
            RandomSource r = CinematicFx.RANDOM;
            for (int i = 0; i < count; i++) {
                double x, y, z, vx, vy, vz;
                x = pos.f_82479_;
                y = pos.f_82480_;
                z = pos.f_82481_;
                vx = velocity.f_82479_;
                vy = velocity.f_82480_;
                vz = velocity.f_82481_;
                switch (shape) {
                    case "sphere" -> {
                        // A normalised Gaussian vector gives an evenly spread direction. Particles
                        // start within 0.2 × radius of the centre (0.4 blocks at radius 2) and fly
                        // outward at speed.
                        Vec3 dir = new Vec3(r.m_188583_(), r.m_188583_(), r.m_188583_()).m_82541_();
                        x += dir.f_82479_ * radius * 0.2;
                        y += dir.f_82480_ * radius * 0.2;
                        z += dir.f_82481_ * radius * 0.2;
                        vx += dir.f_82479_ * speed;
                        vy += dir.f_82480_ * speed;
                        vz += dir.f_82481_ * speed;
                    }
                    case "ring" -> {
                        // Evenly spaced angles, each jittered by up to half a slot. Example: count
                        // 8 gives 45° slots with up to 22.5° shift.
                        double a = (i + r.m_188500_() * 0.5) / count * Math.PI * 2;
                        x += Math.cos(a) * radius;
                        z += Math.sin(a) * radius;
                        vx += Math.cos(a) * speed;
                        vz += Math.sin(a) * speed;
                    }
                    case "column" -> {
                        double a = r.m_188500_() * Math.PI * 2;
                        // Taking the square root of the random value spreads points evenly over
                        // the disc area rather than bunching them near the centre. Height is added
                        // upward from pos.
                        double dist = Math.sqrt(r.m_188500_()) * radius;
                        x += Math.cos(a) * dist;
                        z += Math.sin(a) * dist;
                        y += r.m_188500_() * height;
                        vx += Math.cos(a) * speed;
                        vz += Math.sin(a) * speed;
                    }
                    default -> {
                        // Point shape: a box of ±spread on each axis and velocity jitter of
                        // ±speed/2 per axis.
                        x += (r.m_188500_() - 0.5) * 2 * spread.f_82479_;
                        y += (r.m_188500_() - 0.5) * 2 * spread.f_82480_;
                        z += (r.m_188500_() - 0.5) * 2 * spread.f_82481_;
                        vx += (r.m_188500_() - 0.5) * speed;
                        vy += (r.m_188500_() - 0.5) * speed;
                        vz += (r.m_188500_() - 0.5) * speed;
                    }
                }
                mc.f_91061_.m_107370_(particle, x, y, z, vx, vy, vz);
            }
        }

        @Nullable
        private static ParticleOptions particle(JsonObject d) {
            // Defaults to cloud. Only the path is checked for "dust", so any namespace's dust
            // takes this branch.
            ResourceLocation id = ResourceLocation.m_135820_(GsonHelper.m_13851_(d, "particle", "minecraft:cloud"));
            if (id == null) return null;
            if (id.m_135815_().equals("dust")) {
                // Unpacks RGB into 0–1 floats. Example: 0xFF8000 gives (1, 0.502, 0).
                int c = CinematicDef.color(d, "color", 0xFFFFFF);
                return new DustParticleOptions(new Vector3f(
                        ((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f),
                        GsonHelper.m_13820_(d, "size", 1f));
            }
            ParticleType<?> type = ForgeRegistries.PARTICLE_TYPES.getValue(id);
            // Only types that need no extra options are returned. Any other type gives null, so
            // emit draws nothing.
            return type instanceof SimpleParticleType simple ? simple : null;
        }

        private void setPost(Minecraft mc, String shader) {
            // An empty shader name clears the effect. A new shader resets the attempt count.
            if (shader.isEmpty()) {
                clearPost(mc);
                return;
            }
            post = ResourceLocation.m_135820_(shader);
            postTries = 0;
            keepPost(mc);
        }

        private void keepPost(Minecraft mc) {
            // Nombre de tentatives borné : si le shader ne se charge pas, on abandonne sans insister.
            if (post == null || postTries > 3) return;
            PostChain chain = mc.f_91063_.m_109149_();
            if (chain == null || !chain.m_110022_().equals(post.toString())) {
                postTries++;
                mc.f_91063_.m_109128_(post);
            }
        }

        private void clearPost(Minecraft mc) {
            if (post != null) {
                // Shuts the effect down only when the active chain is ours, so a shader set by
                // something else survives.
                PostChain chain = mc.f_91063_.m_109149_();
                if (chain != null && chain.m_110022_().equals(post.toString())) mc.f_91063_.m_109086_();
            }
            post = null;
        }

        private void applyOverrides(Minecraft mc, ClientLevel level) {
            if (dayTime != null) level.m_104746_(dayTime);
        }

        // -------------------------------------------------------------- end

        void end(boolean skipped) {
            // The level may be null here if the scene ends during a disconnect, and each restore
            // step below checks for that.
            Minecraft mc = Minecraft.m_91087_();
            // Restauration synchrone : figurants, shader, caméra, réglages, audio et météo.
            puppets.clear(mc.f_91073_);
            clearPost(mc);
            // La caméra revient au joueur si elle est encore sur la nôtre ou sur rien.
            if ((camera != null && mc.m_91288_() == camera) || mc.m_91288_() == null) {
                if (mc.f_91074_ != null) mc.m_91118_(mc.f_91074_);
            }
            mc.f_91066_.f_92062_ = savedHideGui;
            mc.f_91066_.m_92157_(savedCameraType);
            if (music != null) mc.m_91106_().m_120399_(music);
            if (savedRain >= 0 && mc.f_91073_ != null) {
                mc.f_91073_.m_46734_(savedRain);
                mc.f_91073_.m_46707_(savedThunder);
            }
            emitters.clear();
            repeats.clear();
            // The skipped flag is passed on so the outro can differ between a skip and a natural
            // end.
            CinematicFx.outro(skipped); // fondu de sortie
        }
    }

    /**
     * The jump key's Component from its key mapping, for showing which key skips.
     */
    static Component jumpKey() {
        return Minecraft.m_91087_().f_91066_.f_92089_.m_90863_();
    }

    /**
     * Limits v to the range 0 to 1.
     */
    static float clamp01(float v) {
        return Mth.m_14036_(v, 0, 1);
    }
}
