package xyz.sysaro.roadtolaughtale.fx;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Façade serveur des effets visuels. Chaque appel ne dessine rien côté serveur : il envoie un paquet
 * compact aux joueurs proches, dont le client rejoue l'effet.
 *
 * <p>Les drapeaux sont binaires et combinables ({@code A | B}). Les couleurs sont des int RGB.</p>
 */
public final class Vfx {

    /**
     * Static holder only; never instantiated.
     */
    private Vfx() {
    }

    // ------------------------------------------------------------------
    //  Identifiants d'effets (doivent correspondre côté client)
    // ------------------------------------------------------------------

    /** Slash de lame. */
    public static final int SLASH = 0;
    /** Croissant voyageur entre deux points. */
    public static final int CRESCENT = 1;
    /** Arcs électriques. */
    public static final int BOLTS = 2;
    /** Aura collée à une entité. */
    public static final int AURA = 3;
    /** Craquelures de sol autour d'un point. */
    public static final int CRACK = 4;
    /** Ligne de fissure entre deux points. */
    public static final int FISSURE = 5;
    /** Rayon entre deux points. */
    public static final int BEAM = 6;
    /** Dôme / sphère. */
    public static final int DOME = 7;
    /** Colonne verticale. */
    public static final int PILLAR = 8;
    /** Ruban de traîne entre deux points. */
    public static final int TRAIL = 9;
    /** Éclat radial. */
    public static final int BURST = 10;
    /** Gerbe d'étincelles. */
    public static final int SPARKS = 11;
    /** Anneau orienté selon une normale. */
    public static final int RING = 12;

    /** Effets écran, joués sur l'overlay d'un seul joueur. */
    public static final int FOCUS = 32;
    public static final int INVERT = 33;
    public static final int BARS = 34;
    public static final int SPEED = 35;
    public static final int WASH = 36;
    public static final int DON = 37;

    // ------------------------------------------------------------------
    //  Drapeaux (combinables, binaires)
    // ------------------------------------------------------------------

    public static final int LIGHTNING = 1;
    public static final int GRID = 2;
    public static final int HALF = 4;
    public static final int RINGS = 8;
    public static final int BLACK_FLAMES = 16;
    public static final int FLASH = 32;
    public static final int FAINT = 64;

    // ------------------------------------------------------------------
    //  Modes de bolts
    // ------------------------------------------------------------------

    /** Décharge partant du centre. */
    public static final int BOLT_BURST = 0;
    /** Disque au sol. */
    public static final int BOLT_GROUND = 1;
    /** Éclairs tombant du ciel. */
    public static final int BOLT_SKY = 2;
    /** Arcs enroulés autour d'une entité ({@link #boltsOn}). */
    public static final int BOLT_WRAP = 3;
    /** Chaîne d'un point à l'autre ({@link #boltLine}). */
    public static final int BOLT_LINE = 4;

    /** Distance (en blocs) au-delà de laquelle un joueur ne reçoit pas l'effet. */
    private static final double SIGHT = 128.0;

    // ------------------------------------------------------------------
    //  Palette — couleurs RGB
    // ------------------------------------------------------------------

    /** Teinte d'un effet : {@code core} (coeur), {@code glow} (halo), {@code dark} (sombre, -1 si non fournie). */
    public record Tint(int core, int glow, int dark) {

        public static final Tint STEEL = new Tint(0xFFFFFF, 0xBFE4FF, -1);
        public static final Tint WHITE = new Tint(0xFFFFFF, 0xF2F6FF, -1);
        public static final Tint HAKI = new Tint(0xFFE2E2, 0xE8142A, 0x0A0006);
        public static final Tint EMERALD = new Tint(0xF0FFF2, 0x2FE08A, 0x04120A);
        public static final Tint ZORO = new Tint(0xF4FFE0, 0x58E24A, 0x060A04);
        public static final Tint FLAME = new Tint(0xFFF6C8, 0xFF7A1A, -1);
        public static final Tint BLUE_FLAME = new Tint(0xFFFFFF, 0x4FB0FF, -1);
        public static final Tint LIGHT = new Tint(0xFFFFFF, 0xFFEE70, -1);
        public static final Tint ICE = new Tint(0xFFFFFF, 0x8FE0FF, -1);
        public static final Tint GRAVITY = new Tint(0xF0E0FF, 0xA050F0, 0x12051E);
        public static final Tint MAGMA = new Tint(0xFFE9A0, 0xFF4A0A, 0x1A0500);
        public static final Tint THUNDER = new Tint(0xFFFFFF, 0x8FD4FF, -1);
        public static final Tint STORM = new Tint(0xFFFFFF, 0xFFE95A, -1);
        public static final Tint DARK = new Tint(0xC8A0FF, 0x6A2AC0, 0x020004);
        public static final Tint QUAKE = new Tint(0xFFFFFF, 0xCFF0FF, -1);
        public static final Tint ROOM = new Tint(0xE0FFFF, 0x3FC8FF, -1);
        public static final Tint GOLD = new Tint(0xFFFFE0, 0xFFC83A, -1);
        public static final Tint POISON = new Tint(0xF0C8FF, 0xA030D0, 0x1A0028);
        public static final Tint SAND = new Tint(0xFFF2D0, 0xE0B060, -1);
        public static final Tint WATER = new Tint(0xFFFFFF, 0x3F9BFF, -1);
        public static final Tint PINK = new Tint(0xFFFFFF, 0xFF70B8, -1);
        public static final Tint KAIDO = new Tint(0xF0E0FF, 0x8A5CFF, 0x08000F);
        public static final Tint SOUL = new Tint(0xFFFFFF, 0x9FFFE0, -1);
        public static final Tint GAMMA = new Tint(0xF0FFE0, 0x7CFF4A, -1);
        public static final Tint BLOOD = new Tint(0xFFD0D0, 0xC8101E, -1);

        /** Recherche par nom de constante, sans tenir compte de la casse ; {@code fallback} si aucune ne correspond. */
        public static Tint byName(String name, Tint fallback) {
            for (Field f : Tint.class.getFields()) {
                if (f.getType() == Tint.class && f.getName().equalsIgnoreCase(name)) {
                    try {
                        return (Tint) f.get(null);
                    } catch (IllegalAccessException ignored) {
                        return fallback;
                    }
                }
            }
            return fallback;
        }
    }

    // ------------------------------------------------------------------
    //  Primitives monde
    // ------------------------------------------------------------------

    /** Slash de lame centré sur {@code origin}. */
    public static void slash(ServerLevel level, Vec3 origin, float yaw, float pitch, float lengthDeg,
                             float width, float leadDeg, float trailDeg, float thickness, Tint tint, int ttl) {
        send(level, origin, world(SLASH, origin, Vec3.f_82478_, tint, ttl, -1, 0, yaw, pitch,
                lengthDeg, width, leadDeg, trailDeg, thickness));
    }

    /** Croissant voyageur de {@code position} vers {@code direction}. */
    public static void crescent(ServerLevel level, Vec3 position, Vec3 direction, float pivotDeg,
                                float radius, float arcDeg, float thickness, float rise, Tint tint, int ttl, int flags) {
        send(level, position, world(CRESCENT, position, direction, tint, ttl, -1, flags,
                pivotDeg, radius, arcDeg, thickness, rise));
    }

    /** Arcs électriques autour de {@code center} ; {@code mode} est l'une des constantes BOLT_*. */
    public static void bolts(ServerLevel level, Vec3 center, float radius, int count, int mode,
                             float thickness, Tint tint, int ttl) {
        send(level, center, world(BOLTS, center, Vec3.f_82478_, tint, ttl, -1, 0,
                radius, count, mode, thickness));
    }

    /** {@link #bolts} en {@link #BOLT_WRAP} collé à une entité. */
    public static void boltsOn(ServerLevel level, Entity entity, int count, float length, Tint tint, int ttl) {
        send(level, entity.m_20182_(), world(BOLTS, entity.m_20182_(), Vec3.f_82478_, tint, ttl,
                entity.m_19879_(), 0, 0f, count, BOLT_WRAP, length));
    }

    /** Chaîne d'éclairs d'un point à l'autre. */
    public static void boltLine(ServerLevel level, Vec3 from, Vec3 to, int count, float thickness, Tint tint, int ttl) {
        send(level, from, world(BOLTS, from, to, tint, ttl, -1, 0, 0f, count, BOLT_LINE, thickness));
    }

    /** Aura collée à {@code entity}. */
    public static void aura(ServerLevel level, Entity entity, float rise, float spread, int layers,
                            Tint tint, int ttl, int flags) {
        send(level, entity.m_20182_(), world(AURA, entity.m_20182_(), Vec3.f_82478_, tint, ttl,
                entity.m_19879_(), flags, rise, spread, layers));
    }

    /** Craquelures autour de {@code center} : {@code forks} branches, orientées par {@code yaw} sur {@code spreadDeg}. */
    public static void crack(ServerLevel level, Vec3 center, float length, int forks,
                             float yaw, float spreadDeg, float thickness, Tint tint, int ttl) {
        send(level, center, world(CRACK, center, Vec3.f_82478_, tint, ttl, -1, 0,
                length, forks, yaw, spreadDeg, thickness));
    }

    /** Ligne de fissure de {@code start} à {@code end}. */
    public static void fissure(ServerLevel level, Vec3 start, Vec3 end, float width,
                               float wall, int travel, Tint tint, int ttl) {
        send(level, start, world(FISSURE, start, end, tint, ttl, -1, 0,
                width, wall, travel));
    }

    /**
     * Rayon entre deux points.
     *
     * @see #BEAM
     */
    public static void beam(ServerLevel level, Vec3 from, Vec3 to, float thickness, Tint tint,
                            int ttl, int flags) {
        send(level, from, world(BEAM, from, to, tint, ttl, -1, flags, thickness));
    }

    /**
     * Dôme centré sur {@code center}.
     *
     * @see #DOME
     */
    public static void dome(ServerLevel level, Vec3 center, float radius, int echoes, Tint tint,
                            int ttl, int flags) {
        send(level, center, world(DOME, center, Vec3.f_82478_, tint, ttl, -1, flags, radius, echoes));
    }

    /** Colonne verticale partant de {@code base}. */
    public static void pillar(ServerLevel level, Vec3 base, float radius, float height, Tint tint, int ttl, int flags) {
        send(level, base, world(PILLAR, base, Vec3.f_82478_, tint, ttl, -1, flags, radius, height));
    }

    /** Ruban de {@code from} à {@code to}. */
    public static void trail(ServerLevel level, Vec3 from, Vec3 to, float width, Tint tint, int ttl) {
        send(level, from, world(TRAIL, from, to, tint, ttl, -1, 0, width));
    }

    /** Éclat radial de {@code rays} traits. */
    public static void burst(ServerLevel level, Vec3 center, float size, int rays, Tint tint, int ttl) {
        send(level, center, world(BURST, center, Vec3.f_82478_, tint, ttl, -1, 0, size, rays));
    }

    /** Gerbe d'étincelles ; une direction {@code null} est envoyée comme vecteur nul. */
    public static void sparks(ServerLevel level, Vec3 center, @Nullable Vec3 direction, int count,
                              float speed, float spreadDeg, float drag, Tint tint, int ttl) {
        send(level, center, world(SPARKS, center, direction == null ? Vec3.f_82478_ : direction,
                tint, ttl, -1, 0, count, speed, spreadDeg, drag));
    }

    /** Anneau dans le plan de {@code normal}. */
    public static void ring(ServerLevel level, Vec3 center, Vec3 normal, float startRadius,
                            float endRadius, float thickness, Tint tint, int ttl) {
        send(level, center, world(RING, center, normal, tint, ttl, -1, 0,
                startRadius, endRadius, thickness));
    }

    // ------------------------------------------------------------------
    //  Primitives écran — uniquement sur le client du joueur concerné
    // ------------------------------------------------------------------

    /** Vignette colorée (focus) d'intensité {@code intensity}. */
    public static void focus(ServerPlayer player, int color, float intensity, int duration) {
        VfxNetwork.sendTo(player, screen(FOCUS, color, duration, intensity));
    }

    /** Inverse les couleurs de l'écran du joueur. */
    public static void invert(ServerPlayer player, int duration) {
        VfxNetwork.sendTo(player, screen(INVERT, 0xFFFFFF, duration));
    }

    /** Affiche les bandes noires (letterbox). */
    public static void bars(ServerPlayer player, int duration) {
        VfxNetwork.sendTo(player, screen(BARS, 0, duration));
    }

    /** Speed-lines. */
    public static void speed(ServerPlayer player, int color, float intensity, int duration) {
        VfxNetwork.sendTo(player, screen(SPEED, color, duration, intensity));
    }

    /** Voile coloré sur l'écran du joueur. */
    public static void wash(ServerPlayer player, int color, float intensity, int duration) {
        VfxNetwork.sendTo(player, screen(WASH, color, duration, intensity));
    }

    /** Effet écran {@link #DON}, à pleine intensité. */
    public static void don(ServerPlayer player, int color, int duration) {
        VfxNetwork.sendTo(player, screen(DON, color, duration, 1f));
    }

    /** Carte de titre du joueur. {@code subtitle} null = titre seul. */
    public static void title(ServerPlayer player, Component title,
                             @Nullable Component subtitle, int color, int duration) {
        VfxNetwork.sendTo(player, new VfxNetwork.Title(
                Component.Serializer.m_130703_(title),
                subtitle == null ? "" : Component.Serializer.m_130703_(subtitle),
                color, duration));
    }

    // ------------------------------------------------------------------
    //  Composés « cinéma »
    // ------------------------------------------------------------------

    /** Focus + letterbox sur chaque joueur à portée. */
    public static void stage(ServerLevel level, Vec3 at, double radius, int color, int duration) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20238_(at) <= radius * radius) {
                focus(player, color, 0.8F, duration);
                bars(player, duration + 14);
            }
        }
    }

    /** Impact-frame pour tous les joueurs à portée : inversion + voile + speed-lines. */
    public static void impactFrame(ServerLevel level, Vec3 at, double radius, int color) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20238_(at) <= radius * radius) {
                invert(player, 3);
                wash(player, color, 0.45F, 12);
                speed(player, 0xFFFFFF, 0.9F, 8);
            }
        }
    }

    // ------------------------------------------------------------------
    //  Emballage des paquets
    // ------------------------------------------------------------------

    private static void send(ServerLevel level, Vec3 anchor, VfxNetwork.Play play) {
        // Seuls les joueurs à moins de SIGHT blocs reçoivent l'effet.
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20238_(anchor) <= SIGHT * SIGHT) {
                VfxNetwork.sendTo(player, play);
            }
        }
    }

    /**
     * Packs a world effect. ttl below 1 is raised to 1 (0 or -5 become 1). owner = -1 means no
     * entity. Keep p at 16 floats or fewer, because the decoder reads at most 16.
     */
    private static VfxNetwork.Play world(int kind, Vec3 a, Vec3 b, Tint tint, int ttl,
                                         int owner, int flags, float... p) {
        return new VfxNetwork.Play(kind, a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_, p,
                tint.core, tint.glow, tint.dark, Math.max(1, ttl), owner, flags);
    }

    /**
     * Screen packets carry no geometry: both points are zero, owner is -1, flags are 0 and dark is
     * -1.
     */
    private static VfxNetwork.Play screen(int kind, int color, int duration, float... p) {
        return new VfxNetwork.Play(kind, 0, 0, 0, 0, 0, 0, p, color, color, -1,
                Math.max(1, duration), -1, 0);
    }
}
