// Stand-in for net.minecraft.util.Mth (written from the mod's calls): small math helpers
// (exact java.lang.Math trigonometry instead of Minecraft's lookup table).
package net.minecraft.util;

public class Mth {
    public static final float PI = (float) Math.PI;
    public static final float DEG_TO_RAD = PI / 180.0F;
    public static final float RAD_TO_DEG = 180.0F / PI;

    public static float m_14031_(float rad) { return (float) Math.sin(rad); } // sin
    public static float m_14089_(float rad) { return (float) Math.cos(rad); } // cos
    public static float sin(float rad) { return m_14031_(rad); }
    public static float cos(float rad) { return m_14089_(rad); }
    public static float m_14116_(float v) { return (float) Math.sqrt(v); } // sqrt
    public static float sqrt(float v) { return m_14116_(v); }
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); } // atan2

    public static int m_14107_(double v) { return (int) Math.floor(v); } // floor(double)
    public static int m_14143_(float v) { return (int) Math.floor(v); } // floor(float)
    public static int floor(double v) { return m_14107_(v); }
    public static int floor(float v) { return m_14143_(v); }
    public static long m_14134_(double v) { return (long) Math.floor(v); } // lfloor
    public static int m_14167_(float v) { return (int) Math.ceil(v); } // ceil(float)
    public static int m_14165_(double v) { return (int) Math.ceil(v); } // ceil(double)
    public static int ceil(double v) { return m_14165_(v); }

    public static int m_14045_(int v, int min, int max) { return v < min ? min : Math.min(v, max); } // clamp(int)
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); } // clamp(float)
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); } // clamp(double)
    public static int clamp(int v, int min, int max) { return m_14045_(v, min, max); }
    public static float clamp(float v, float min, float max) { return m_14036_(v, min, max); }
    public static double clamp(double v, double min, double max) { return m_14008_(v, min, max); }

    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); } // lerp(float)
    public static double m_14139_(double delta, double start, double end) { return start + delta * (end - start); } // lerp(double)
    public static float lerp(float delta, float start, float end) { return m_14179_(delta, start, end); }
    public static double lerp(double delta, double start, double end) { return m_14139_(delta, start, end); }
    public static float m_14187_(float v) { return v - (float) Math.floor(v); } // frac(float)
    public static double m_14185_(double v) { return v - Math.floor(v); } // frac(double)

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
    public static float wrapDegrees(float deg) { return m_14177_(deg); }
    public static double wrapDegrees(double deg) { return m_14175_(deg); }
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
    public static float rotLerp(float delta, float start, float end) { return m_14189_(delta, start, end); }
}
