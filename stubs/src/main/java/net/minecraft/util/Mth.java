// Stand-in for net.minecraft.util.Mth (written from the mod's calls): small math helpers
// (exact java.lang.Math trigonometry instead of Minecraft's lookup table).
package net.minecraft.util;

public class Mth {
    public static final float PI = (float) Math.PI;

    public static float m_14031_(float rad) { return (float) Math.sin(rad); } // sin
    public static float m_14089_(float rad) { return (float) Math.cos(rad); } // cos
    public static float sin(float rad) { return m_14031_(rad); }
    public static float cos(float rad) { return m_14089_(rad); }
    public static float m_14116_(float v) { return (float) Math.sqrt(v); } // sqrt
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); } // atan2

    public static int m_14107_(double v) { return (int) Math.floor(v); } // floor(double)
    public static int m_14143_(float v) { return (int) Math.floor(v); } // floor(float)
    public static int floor(double v) { return m_14107_(v); }
    public static int floor(float v) { return m_14143_(v); }
    public static int m_14167_(float v) { return (int) Math.ceil(v); } // ceil(float)

    public static int m_14045_(int v, int min, int max) { return v < min ? min : Math.min(v, max); } // clamp(int)
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); } // clamp(float)
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); } // clamp(double)

    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); } // lerp(float)
    public static float m_14187_(float v) { return v - (float) Math.floor(v); } // frac(float)

    /** wrapDegrees: the same angle in [-180, 180). */
    public static float m_14177_(float deg) {
        float f = deg % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
    public static double m_14175_(double deg) { // wrapDegrees(double)
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
    /** degreesDifference: the shortest signed turn from a to b. */
    public static float m_14118_(float a, float b) { return m_14177_(b - a); }
    /** approach: from current toward target by at most step. */
    public static float m_14121_(float current, float target, float step) {
        step = Math.abs(step);
        return current < target ? m_14036_(current + step, current, target) : m_14036_(current - step, target, current);
    }
    /** approachDegrees: from current toward target (the short way round) by at most step degrees. */
    public static float m_14148_(float current, float target, float step) {
        float diff = m_14118_(current, target);
        return m_14121_(current, current + diff, step);
    }
    /** rotLerp: angle interpolation the short way round. */
    public static float m_14189_(float delta, float start, float end) { return start + delta * m_14177_(end - start); }
}
