package xyz.sysaro.roadtolaughtale.cinematic.client;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Client-side state of the cinematic presentation layer: everything time-based that is
 * drawn over the replay. Drawn by {@link CinematicOverlay}.
 */
final class CinematicFx {

    private CinematicFx() {}

    /** Advances by one on each {@link #tick()}; never interpolated. */
    static int clock;

    static final RandomSource RANDOM = RandomSource.m_216327_();

    // ---- screen tweens ----

    /** A scalar animated on the tick clock with smoothstep easing. */
    static final class Tween {
        private float from;
        private float to;
        private int start;
        private int duration;

        float value(float partial) {
            // A zero duration means jump straight to the target, and it avoids dividing by zero
            // below.
            if (duration <= 0) {
                return to;
            }
            float u = Mth.m_14036_((clock + partial - start) / (float) duration, 0, 1);
            // Smoothstep eases both ends: u = 0.25 gives 0.15625 and u = 0.5 gives 0.5.
            u = u * u * (3 - 2 * u);
            return Mth.m_14179_(u, from, to);
        }

        /**
         * Reading value(0) for a negative from must happen before start and duration are
         * overwritten below; afterwards it would sample the new tween instead of the old one.
         */
        void go(float from, float to, int duration) {
            // A negative from means "continue from wherever the tween currently is" (used by outro()).
            this.from = from < 0 ? value(0) : from;
            this.to = to;
            this.start = clock;
            // A negative duration is treated as 0, so value() takes the instant path.
            this.duration = Math.max(0, duration);
        }

        void set(float value) {
            this.from = value;
            this.to = value;
            this.duration = 0;
        }

        boolean idle() {
            // A tween still easing down toward 0 is not idle, so visible() keeps the overlay drawn
            // until the fade actually finishes.
            return to <= 0 && value(0) <= 0;
        }
    }

    static final Tween FADE = new Tween(); // 0 clear .. 1 opaque fade color
    static int fadeColor = 0x000000;

    static final Tween LETTERBOX = new Tween(); // 0 off .. 1 full bars

    static final Tween TINT = new Tween(); // 0 none .. 1 full color wash
    static int tintColor = 0xFFFFFF;

    static final Tween VIGNETTE = new Tween(); // 0 none .. 1 full

    static float shakeIntensity;
    static int shakeStart;
    static int shakeDuration;

    static float punchAmount;
    static int punchStart;
    static int punchDuration;

    // ---- screen overlays ----

    record Title(Component title, @Nullable Component subtitle, String style, int color,
                 int start, int duration) {
    }

    @Nullable static Title title;

    record Line(@Nullable Component speaker, int speakerColor, Component text,
                int start, int duration) {
    }

    static final List<Line> LINES = new ArrayList<>();

    /** Skip-hold progress, 0..1; negative = no skip in progress. */
    static float skipProgress = -1f;

    static void tick() {
        clock++;
        // Removal needs clock strictly past start + duration, so an entry is still drawn on its
        // final tick.
        LINES.removeIf(line -> clock > line.start() + line.duration());
        if (title != null && clock > title.start() + title.duration()) {
            title = null;
        }
    }

    static void fade(int color, float from, float to, int duration) {
        fadeColor = color & 0xFFFFFF;
        FADE.go(from, to, duration);
    }

    static void shake(float intensity, int duration) {
        shakeIntensity = intensity;
        shakeStart = clock;
        // A duration of at least 1 keeps shake(partial) from dividing by zero.
        shakeDuration = Math.max(1, duration);
    }

    static void punch(float amount, int duration) {
        punchAmount = amount;
        punchStart = clock;
        // A duration of at least 1 keeps punch(partial) from dividing by zero.
        punchDuration = Math.max(1, duration);
    }

    /** Current punch offset, easing out quadratically; 0 when idle. */
    static float punch(float partial) {
        float age = clock + partial - punchStart;
        if (punchAmount == 0 || age > punchDuration || age < 0) {
            return 0;
        }
        // Example: amount 10, duration 4, age 2 gives decay 0.5 and an offset of 2.5.
        float decay = 1f - age / punchDuration;
        return punchAmount * decay * decay;
    }

    /** Current shake magnitude, decaying linearly; 0 when idle. */
    static float shake(float partial) {
        float age = clock + partial - shakeStart;
        if (shakeIntensity <= 0 || age > shakeDuration) {
            return 0;
        }
        float decay = 1f - age / shakeDuration;
        return shakeIntensity * decay;
    }

    /**
     * Only one card exists at a time; a new one replaces the current card outright.
     */
    static void title(Title card) {
        title = card;
    }

    static void line(Line line) {
        LINES.add(line);
        // At most three lines are kept, and the oldest is dropped first.
        while (LINES.size() > 3) {
            LINES.remove(0);
        }
    }

    /** Fades every effect out, drops the lines and lets the title end within 10 ticks. */
    static void outro(boolean skipped) {
        FADE.go(-1, 0, skipped ? 18 : 25);
        LETTERBOX.go(-1, 0, 15);
        TINT.go(-1, 0, 10);
        VIGNETTE.go(-1, 0, 10);
        // Shake stops at once, while a running punch is left to decay on its own.
        shakeIntensity = 0;
        if (title != null) {
            // The end can only move earlier, never later. Example: start 0, duration 100, clock 40
            // gives end 50 and a new duration of 50.
            int end = Math.min(title.start() + title.duration(), clock + 10);
            title = new Title(title.title(), title.subtitle(), title.style(), title.color(),
                    title.start(), end - title.start());
        }
        LINES.clear();
        skipProgress = -1f;
    }

    /** Clears every effect immediately. */
    static void reset() {
        FADE.set(0);
        LETTERBOX.set(0);
        TINT.set(0);
        VIGNETTE.set(0);
        shakeIntensity = 0;
        punchAmount = 0;
        title = null;
        LINES.clear();
        skipProgress = -1f;
    }

    /**
     * Shake and punch are not part of this check.
     */
    static boolean visible() {
        return !FADE.idle() || !LETTERBOX.idle() || !TINT.idle() || !VIGNETTE.idle()
                || title != null || !LINES.isEmpty() || skipProgress >= 0;
    }
}
