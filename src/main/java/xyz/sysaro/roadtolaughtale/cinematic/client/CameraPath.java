package xyz.sysaro.roadtolaughtale.cinematic.client;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import xyz.sysaro.roadtolaughtale.cinematic.CinematicDef;
import xyz.sysaro.roadtolaughtale.cinematic.CinematicDef.Keyframe;

/**
 * Trajectoire de la caméra scriptée : les keyframes "camera" d'une cinématique (tick {@code t}, position
 * {@code pos} dans son espace, cible {@code look} ou {@code yaw}/{@code pitch}, {@code fov}, {@code roll},
 * {@code cut}, {@code ease}) lues à un instant donné.
 *
 * <p>Entre deux keyframes, la position suit une spline de Catmull-Rom (tangentes pondérées par les durées, pour une
 * vitesse continue d'un segment à l'autre) ; la courbe d'accélération du segment est l'{@code ease} du keyframe
 * d'arrivée. Un keyframe {@code cut} coupe : le plan précédent tient jusqu'à son tick, puis la caméra y saute, sans
 * lisser à travers la coupe. Le chemin couvre [premier t, dernier t] ; hors de là, pas de plan (retour au joueur).
 * Un chemin d'un seul keyframe est un plan fixe à partir de son tick.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class CameraPath {

    /** Repères d'un frame : ancre et son yaw, position du joueur, position du focus (null : l'ancre). */
    public record Frame(Vec3 anchor, float anchorYaw, Vec3 player, @Nullable Vec3 focus) {
    }

    /** Le plan à un instant : position de l'oeil, rotation (degrés Minecraft), champ de vision et roulis. */
    public record Shot(Vec3 eye, float yaw, float pitch, float fov, float roll) {
    }

    private CameraPath() {
    }

    /** Le chemin tient-il la caméra à ce tick ? */
    public static boolean active(List<Keyframe> keys, int tick) {
        if (keys.isEmpty()) return false;
        int first = keys.get(0).t();
        if (tick < first) return false;
        return keys.size() == 1 || tick <= keys.get(keys.size() - 1).t();
    }

    /**
     * Le plan au temps {@code time} (ticks, fractionnaire), ou null hors du chemin. {@code lastYaw} est le yaw du plan
     * précédent : le yaw rendu en reste au plus près (jamais de tour complet entre deux frames).
     */
    @Nullable
    public static Shot evaluate(List<Keyframe> keys, float time, Frame frame, float lastYaw) {
        int n = keys.size();
        if (n == 0 || time < keys.get(0).t()) return null;
        Keyframe last = keys.get(n - 1);
        if (n == 1 || time >= last.t()) {
            if (n > 1 && time > last.t()) return null;
            return still(last, frame, lastYaw);
        }
        int i = 0;
        while (i < n - 2 && keys.get(i + 1).t() <= time) i++;
        Keyframe a = keys.get(i);
        Keyframe b = keys.get(i + 1);
        // Une coupe à l'arrivée : on tient le plan de départ jusqu'à l'instant de la coupe.
        if (b.cut()) return still(a, frame, lastYaw);
        int span = b.t() - a.t();
        float u = span <= 0 ? 1f : clamp01((time - a.t()) / span);
        float e = ease(b.ease(), u);

        // Voisins de la spline : on ne lisse ni à travers une coupe ni au-delà des bouts.
        Keyframe before = i == 0 || a.cut() ? a : keys.get(i - 1);
        Keyframe after = i + 2 >= n || keys.get(i + 2).cut() ? b : keys.get(i + 2);
        Vec3 eye = hermite(
                pos(before, frame), pos(a, frame), pos(b, frame), pos(after, frame),
                before.t(), a.t(), b.t(), after.t(), e);

        float yaw;
        float pitch;
        Vec3 lookA = look(a, frame);
        Vec3 lookB = look(b, frame);
        float[] rot = null;
        if (lookA != null && lookB != null) {
            rot = aim(eye, lerp(lookA, lookB, e));
        }
        if (rot != null) {
            yaw = rot[0];
            pitch = rot[1];
        } else {
            float[] ra = rotation(a, frame);
            float[] rb = rotation(b, frame);
            yaw = ra[0] + wrap(rb[0] - ra[0]) * e;
            pitch = ra[1] + (rb[1] - ra[1]) * e;
        }
        return new Shot(eye, lastYaw + wrap(yaw - lastYaw), clampPitch(pitch),
                a.fov() + (b.fov() - a.fov()) * e,
                a.roll() + (b.roll() - a.roll()) * e);
    }

    /**
     * Spline de Catmull-Rom uniforme entre {@code from} (t = 0) et {@code to} (t = 1), {@code before} et
     * {@code after} donnant les tangentes (les répéter aux bouts d'un chemin).
     */
    public static Vec3 spline(Vec3 before, Vec3 from, Vec3 to, Vec3 after, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        return new Vec3(
                cr(before.f_82479_, from.f_82479_, to.f_82479_, after.f_82479_, t, t2, t3),
                cr(before.f_82480_, from.f_82480_, to.f_82480_, after.f_82480_, t, t2, t3),
                cr(before.f_82481_, from.f_82481_, to.f_82481_, after.f_82481_, t, t2, t3));
    }

    private static double cr(double p0, double p1, double p2, double p3, double t, double t2, double t3) {
        return 0.5 * (2 * p1 + (p2 - p0) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
                + (3 * p1 - p0 - 3 * p2 + p3) * t3);
    }

    /** Catmull-Rom à tangentes pondérées par les durées des segments voisins (keyframes inégalement espacés). */
    private static Vec3 hermite(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, int t0, int t1, int t2, int t3, double u) {
        double span = t2 - t1;
        Vec3 m1 = tangent(p0, p2, t2 - t0, span, p1);
        Vec3 m2 = tangent(p1, p3, t3 - t1, span, p2);
        double u2 = u * u;
        double u3 = u2 * u;
        double h00 = 2 * u3 - 3 * u2 + 1;
        double h10 = u3 - 2 * u2 + u;
        double h01 = -2 * u3 + 3 * u2;
        double h11 = u3 - u2;
        return new Vec3(
                h00 * p1.f_82479_ + h10 * m1.f_82479_ + h01 * p2.f_82479_ + h11 * m2.f_82479_,
                h00 * p1.f_82480_ + h10 * m1.f_82480_ + h01 * p2.f_82480_ + h11 * m2.f_82480_,
                h00 * p1.f_82481_ + h10 * m1.f_82481_ + h01 * p2.f_82481_ + h11 * m2.f_82481_);
    }

    /** (next - prev) / durée(prev→next), ramenée à la durée du segment ; durée nulle : corde du segment. */
    private static Vec3 tangent(Vec3 prev, Vec3 next, double across, double span, Vec3 self) {
        if (across <= 0) return next.m_82546_(self);
        return next.m_82546_(prev).m_82490_(span / across);
    }

    // ------------------------------------------------------------------

    /** Plan figé sur un keyframe. */
    private static Shot still(Keyframe key, Frame frame, float lastYaw) {
        Vec3 eye = pos(key, frame);
        float[] rot = rotation(key, frame);
        return new Shot(eye, lastYaw + wrap(rot[0] - lastYaw), clampPitch(rot[1]), key.fov(), key.roll());
    }

    private static Vec3 pos(Keyframe key, Frame frame) {
        return CinematicDef.toWorld(key.pos(), key.space(), frame.anchor(), frame.anchorYaw(), frame.player(),
                frame.focus());
    }

    @Nullable
    private static Vec3 look(Keyframe key, Frame frame) {
        if (key.look() == null) return null;
        return CinematicDef.toWorld(key.look(), key.lookSpace(), frame.anchor(), frame.anchorYaw(), frame.player(),
                frame.focus());
    }

    /** {yaw, pitch} d'un keyframe : vers sa cible s'il en a une, sinon ses yaw/pitch (yaw tourné avec l'ancre). */
    private static float[] rotation(Keyframe key, Frame frame) {
        Vec3 target = look(key, frame);
        if (target != null) {
            float[] rot = aim(pos(key, frame), target);
            if (rot != null) return rot;
        }
        float yaw = key.space() == CinematicDef.Space.WORLD ? key.yaw() : key.yaw() + frame.anchorYaw();
        return new float[] {yaw, key.pitch()};
    }

    /** {yaw, pitch} pour regarder {@code to} depuis {@code from} ; null s'ils sont confondus. */
    @Nullable
    private static float[] aim(Vec3 from, Vec3 to) {
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        double flat = Math.sqrt(dx * dx + dz * dz);
        if (flat < 1.0E-6 && Math.abs(dy) < 1.0E-6) return null;
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, flat));
        return new float[] {yaw, pitch};
    }

    /** Courbes d'accélération d'un segment ; nom inconnu = linéaire. */
    static float ease(@Nullable String name, float u) {
        if (name == null) return u;
        return switch (name.toLowerCase(java.util.Locale.ROOT)) {
            case "in", "ease_in", "in_quad" -> u * u;
            case "out", "ease_out", "out_quad" -> 1 - (1 - u) * (1 - u);
            case "in_out", "inout", "ease_in_out", "in_out_quad", "smooth", "smoothstep" -> u * u * (3 - 2 * u);
            case "in_cubic" -> u * u * u;
            case "out_cubic" -> 1 - (1 - u) * (1 - u) * (1 - u);
            case "in_out_cubic" -> u < 0.5f ? 4 * u * u * u : 1 - (float) Math.pow(-2 * u + 2, 3) / 2;
            case "in_sine" -> 1 - (float) Math.cos(u * Math.PI / 2);
            case "out_sine" -> (float) Math.sin(u * Math.PI / 2);
            case "in_out_sine", "sine" -> (float) (-(Math.cos(Math.PI * u) - 1) / 2);
            case "in_expo" -> u <= 0 ? 0 : (float) Math.pow(2, 10 * u - 10);
            case "out_expo" -> u >= 1 ? 1 : 1 - (float) Math.pow(2, -10 * u);
            case "out_back" -> {
                float c1 = 1.70158f;
                float c3 = c1 + 1;
                float v = u - 1;
                yield 1 + c3 * v * v * v + c1 * v * v;
            }
            case "hold", "step", "constant", "none" -> u >= 1 ? 1 : 0;
            default -> u;
        };
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        return new Vec3(a.f_82479_ + (b.f_82479_ - a.f_82479_) * t,
                a.f_82480_ + (b.f_82480_ - a.f_82480_) * t,
                a.f_82481_ + (b.f_82481_ - a.f_82481_) * t);
    }

    /** Angle ramené dans [-180, 180). */
    private static float wrap(float degrees) {
        float d = degrees % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    private static float clampPitch(float pitch) {
        return Math.max(-90f, Math.min(90f, pitch));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(v, 1f);
    }
}
