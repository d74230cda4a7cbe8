package xyz.sysaro.roadtolaughtale.cinematic;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Façade serveur des effets d'écran de gameplay. Rien n'est dessiné ici : chaque appel envoie un
 * {@link CinematicNetwork.Fx} ou une {@link CinematicNetwork.Card} au(x) client(s), que
 * {@code CinematicDirector.fx/card} rejouent (secousse, flash, punch, vignette, onde de choc, carte de titre).
 *
 * <p>Formes « joueur » : l'effet ne va qu'à ce joueur. Formes « niveau » ({@link #wave}, {@link #impact},
 * {@link #haki}, {@link #triumph}) : l'onde part à tous les joueurs du niveau à moins de {@link #SIGHT} blocs
 * (plus le rayon de l'onde) du point ; secousse, flash et vignette ne touchent que ceux qui sont assez près,
 * dosés par la distance.</p>
 */
public final class ScreenFx {

    // Types de CinematicNetwork.Fx, tels que CinematicDirector.fx les lit.
    static final int SHAKE = 0;
    static final int FLASH = 1;
    static final int PUNCH = 2;
    static final int WAVE = 3;
    static final int VIGNETTE = 4;

    /** Sortes d'onde (couleur du paquet Fx de type WAVE), comme Shockwaves.HAKI / SHOCK / GOLD. */
    public static final int HAKI = 0;
    public static final int SHOCK = 1;
    public static final int GOLD = 2;

    /**
     * Portée des formes « niveau » : au-delà de SIGHT + rayon de l'onde, un joueur ne reçoit rien. 64 blocs, comme les
     * annonces des techniques et des capitaines (titres et cartes envoyés aux joueurs à moins de 64 blocs).
     */
    public static final double SIGHT = 64.0;

    private static final int HAKI_RED = 0x7A0010;
    private static final int TRIUMPH_GOLD = 0xF2C14E;

    private ScreenFx() {
    }

    // ------------------------------------------------------------------
    //  Par joueur
    // ------------------------------------------------------------------

    /** Carte de titre (file d'attente côté client, une à la fois). {@code subtitle} null = titre seul. */
    public static void card(ServerPlayer player, Component title, @Nullable Component subtitle, int color, int ticks) {
        CinematicNetwork.sendTo(player, new CinematicNetwork.Card(
                Component.Serializer.m_130703_(title),
                subtitle == null ? "" : Component.Serializer.m_130703_(subtitle),
                color & 0xFFFFFF, Math.max(1, ticks)));
    }

    /** Flash plein écran de couleur {@code color}, d'opacité {@code alpha} qui retombe à 0 en {@code ticks}. */
    public static void flash(ServerPlayer player, int color, float alpha, int ticks) {
        send(player, FLASH, player.m_20182_(), clamp01(alpha), ticks, color & 0xFFFFFF);
    }

    /** Secousse de caméra d'intensité {@code intensity}, décroissante sur {@code ticks}. */
    public static void shake(ServerPlayer player, float intensity, int ticks) {
        send(player, SHAKE, player.m_20182_(), Math.max(0f, intensity), ticks, 0);
    }

    /** Punch : zoom bref de l'image ({@code amount} > 0 vers l'avant, < 0 recul), qui s'éteint en {@code ticks}. */
    public static void punch(ServerPlayer player, float amount, int ticks) {
        send(player, PUNCH, player.m_20182_(), amount, ticks, 0);
    }

    /** Vignette sombre de force {@code strength} qui se dissipe en {@code ticks}. */
    public static void vignette(ServerPlayer player, float strength, int ticks) {
        send(player, VIGNETTE, player.m_20182_(), clamp01(strength), ticks, 0);
    }

    // ------------------------------------------------------------------
    //  Par niveau, autour d'un point
    // ------------------------------------------------------------------

    /**
     * Onde de choc au sol : anneau qui s'élargit de {@code at} jusqu'à {@code radius} en {@code ticks}.
     * {@code kind} : {@link #HAKI}, {@link #SHOCK} ou {@link #GOLD}.
     */
    public static void wave(ServerLevel level, Vec3 at, float radius, int ticks, int kind) {
        double reach = SIGHT + Math.max(0f, radius);
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20238_(at) <= reach * reach) {
                send(player, WAVE, at, radius, ticks, kind);
            }
        }
    }

    /**
     * Impact : onde de choc blanche de rayon {@code radius} ; jusqu'à deux fois ce rayon, secousse et punch dosés par
     * {@code strength} et la distance ; dans le rayon même, un flash blanc.
     */
    public static void impact(ServerLevel level, Vec3 at, float radius, float strength) {
        radius = Math.max(1f, radius);
        wave(level, at, radius, Math.min(40, Math.round(16 + radius * 0.5f)), SHOCK);
        double feel = Math.max(8.0, radius * 2.0);
        for (ServerPlayer player : level.m_6907_()) {
            double d = Math.sqrt(player.m_20238_(at));
            if (d > feel) continue;
            float near = (float) (1 - d / feel);
            shake(player, strength * 1.6f * (0.35f + 0.65f * near), 10 + Math.round(6 * Math.min(2f, strength)));
            punch(player, 0.1f * strength * near, 8);
            if (d <= radius) {
                flash(player, 0xFFFFFF, Math.min(0.6f, 0.4f * strength * (0.4f + 0.6f * near)), 6);
            }
        }
    }

    /** Haki (sans source) : tous les joueurs proches en subissent la pression. */
    public static void haki(ServerLevel level, Vec3 at, float radius, boolean conqueror) {
        haki(level, at, radius, conqueror, null);
    }

    /**
     * Haki : onde de Haki rouge sang de rayon {@code radius} ; jusqu'à 1,5 fois ce rayon, la pression (vignette,
     * secousse ; pour le Haki des rois, aussi un flash pourpre). La {@code source} qui la libère ne la subit pas :
     * elle voit l'onde et ne reçoit qu'un léger punch.
     */
    public static void haki(ServerLevel level, Vec3 at, float radius, boolean conqueror, @Nullable Entity source) {
        radius = Math.max(1f, radius);
        wave(level, at, radius, Math.round(18 + radius * (conqueror ? 0.8f : 0.5f)), HAKI);
        double feel = Math.max(8.0, radius * 1.5);
        for (ServerPlayer player : level.m_6907_()) {
            double d = Math.sqrt(player.m_20238_(at));
            if (d > feel) continue;
            if (player == source) {
                punch(player, conqueror ? 0.08f : 0.05f, 10);
                continue;
            }
            float near = (float) (1 - d / feel);
            if (conqueror) {
                vignette(player, 0.85f * (0.5f + 0.5f * near), 30);
                shake(player, 1.2f * (0.4f + 0.6f * near), 20);
                flash(player, HAKI_RED, 0.35f * near, 10);
                punch(player, 0.08f * near, 12);
            } else {
                vignette(player, 0.5f * (0.4f + 0.6f * near), 16);
                shake(player, 0.5f * (0.4f + 0.6f * near), 10);
            }
        }
    }

    /** Triomphe : deux ondes dorées (rapide et lente) de rayon {@code radius}, un flash doré et un léger recul d'image. */
    public static void triumph(ServerLevel level, Vec3 at, float radius) {
        radius = Math.max(1f, radius);
        int ticks = Math.round(24 + radius);
        wave(level, at, radius, ticks, GOLD);
        wave(level, at, radius * 0.55f, ticks + 10, GOLD);
        double feel = Math.max(12.0, radius * 2.0);
        for (ServerPlayer player : level.m_6907_()) {
            double d = Math.sqrt(player.m_20238_(at));
            if (d > feel) continue;
            float near = (float) (1 - d / feel);
            flash(player, TRIUMPH_GOLD, 0.3f * (0.5f + 0.5f * near), 14);
            punch(player, -0.04f, 20);
        }
    }

    // ------------------------------------------------------------------

    private static void send(ServerPlayer player, int type, Vec3 at, float amount, int ticks, int color) {
        CinematicNetwork.sendTo(player, new CinematicNetwork.Fx(type, at.f_82479_, at.f_82480_, at.f_82481_,
                amount, Math.max(1, ticks), color));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(v, 1f);
    }
}
