/*
 * Keeps a short list of expanding luminous rings anchored to world points and draws them each
 * frame. add stamps each wave with the current CinematicFx clock and a random seed; the render
 * handler, at the after-particles stage, turns elapsed time into a 0..1 age, drops finished waves,
 * draws the rest relative to the camera and flushes both render types once. draw derives radius,
 * fade and colour from the age and kind and builds ring quads; HAKI waves also get a dark trailing
 * ring and crackling bolts. The static WAVES list is the only state, shared between add, clear and
 * rendering.
 */
package xyz.sysaro.roadtolaughtale.cinematic.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Ondes de choc spatiales : anneaux lumineux qui s'elargissent sur la carte,
 * jaillis d'un point du monde (onde d'Haki, onde de choc, onde doree).
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale", value = Dist.CLIENT)
public final class Shockwaves {
    /**
     * Any kind value other than SHOCK or GOLD is drawn in HAKI colours, but the trailing ring and
     * bolts appear only when kind equals HAKI.
     */
    public static final int HAKI = 0;
    public static final int SHOCK = 1;
    public static final int GOLD = 2;

    /**
     * Each ring band uses this many quads, four vertices each.
     */
    private static final int SEGMENTS = 56;

    /**
     * start and duration are in CinematicFx clock units; seed fixes the bolt pattern of a wave.
     */
    private record Wave(Vec3 center, float radius, int start, int duration, int kind, long seed) {}

    private static final List<Wave> WAVES = new ArrayList<>();

    private Shockwaves() {}

    /** Emet une onde au point donne ; elle s'elargit jusqu'a atteindre `radius`. */
    public static void add(Vec3 center, float radius, int duration, int kind) {
        // The oldest wave is dropped when 25 are present, so the list never holds more than 25.
        if (WAVES.size() > 24) {
            WAVES.remove(0);
        }
        // Radius is held at 1 or more and duration at 4 or more, so age never divides by zero.
        WAVES.add(new Wave(center, Math.max(1f, radius), CinematicFx.clock, Math.max(4, duration), kind,
                CinematicFx.RANDOM.m_188505_()));
    }

    public static void clear() {
        WAVES.clear();
    }

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || WAVES.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        float now = CinematicFx.clock + event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Iterator<Wave> it = WAVES.iterator();
        while (it.hasNext()) {
            Wave wave = it.next();
            // Age 0 is the emission and 1 the end; a wave whose start lies ahead of now is skipped
            // but kept.
            float age = (now - wave.start) / wave.duration;
            if (age >= 1f) {
                it.remove();
                continue;
            }
            if (age < 0f) {
                continue;
            }
            pose.m_85836_();
            // The pose stack is camera-relative, so the wave center is shifted by the camera
            // position before drawing.
            pose.m_85837_(wave.center.f_82479_ - camera.f_82479_,
                    wave.center.f_82480_ - camera.f_82480_,
                    wave.center.f_82481_ - camera.f_82481_);
            draw(pose.m_85850_().m_252922_(), buffers, wave, age, now);
            pose.m_85849_();
        }
        // Both buffers are flushed once after all waves have been queued.
        buffers.m_109912_(Types.GLOW);
        buffers.m_109912_(Types.SOLID);
    }

    private static void draw(Matrix4f matrix, MultiBufferSource buffers, Wave wave, float age, float now) {
        // Expansion rapide au depart, qui ralentit ensuite.
        float eased = 1f - (1f - age) * (1f - age);
        float radius = wave.radius * eased;
        // Pleine opacite jusqu'a 65 % de la duree, puis fondu lineaire.
        float fade = age < 0.65f ? 1f : (1f - age) / 0.35f;
        int r;
        int g;
        int b;
        switch (wave.kind) {
            case SHOCK -> {
                r = 210;
                g = 235;
                b = 255;
            }
            case GOLD -> {
                r = 255;
                g = 205;
                b = 70;
            }
            default -> { // HAKI
                r = 190;
                g = 8;
                b = 24;
            }
        }
        VertexConsumer glow = buffers.m_6299_(Types.GLOW);
        // Band width is 16 % of the final radius, at least 1.2: radius 20 gives 3.2; inner stays
        // at 0 while the ring is still small.
        float band = Math.max(1.2f, wave.radius * 0.16f);
        float inner = Math.max(0f, radius - band);
        // Anneau additif au sol : la crete lumineuse.
        ring(matrix, glow, inner, 0.08f, radius, 0.08f, r, g, b, 0, (int) (210 * fade));
        // Voile vertical le long du front, qui s'estompe vers le haut.
        float height = (wave.kind == HAKI ? 5f : 2.5f) * (0.4f + 0.6f * (1f - age));
        // The veil is brightest at its base and fully transparent at its top edge.
        ring(matrix, glow, radius, 0.08f, radius, height, r, g, b, (int) (170 * fade), 0);
        if (wave.kind == HAKI) {
            // Haki : un sillage sombre suit l'onde.
            VertexConsumer solid = buffers.m_6299_(Types.SOLID);
            float back = Math.max(0f, inner - band * 0.9f);
            ring(matrix, solid, back, 0.05f, inner, 0.05f, 8, 0, 4, 0, (int) (170 * fade));
            // Both bolt passes reseed from the same wave seed and time, so they trace identical
            // paths: the solid pass lays dark halos, the glow pass the bright cores over them.
            bolts(matrix, null, solid, wave, radius, fade, now);
            glow = buffers.m_6299_(Types.GLOW);
            bolts(matrix, glow, null, wave, radius, fade, now);
        }
    }

    /** Bande annulaire entre deux cercles, chacun avec son rayon, sa hauteur et son alpha. */
    private static void ring(Matrix4f m, VertexConsumer out, float innerR, float innerH, float outerR, float outerH,
            int r, int g, int b, int innerA, int outerA) {
        // Each step emits one quad: inner and outer points at angle a0, then outer and inner at
        // a1.
        for (int i = 0; i < SEGMENTS; i++) {
            float a0 = (float) (i * Math.PI * 2 / SEGMENTS);
            float a1 = (float) ((i + 1) * Math.PI * 2 / SEGMENTS);
            float c0 = Mth.m_14089_(a0);
            float s0 = Mth.m_14031_(a0);
            float c1 = Mth.m_14089_(a1);
            float s1 = Mth.m_14031_(a1);
            out.m_252986_(m, c0 * innerR, innerH, s0 * innerR).m_6122_(r, g, b, innerA).m_5752_();
            out.m_252986_(m, c0 * outerR, outerH, s0 * outerR).m_6122_(r, g, b, outerA).m_5752_();
            out.m_252986_(m, c1 * outerR, outerH, s1 * outerR).m_6122_(r, g, b, outerA).m_5752_();
            out.m_252986_(m, c1 * innerR, innerH, s1 * innerR).m_6122_(r, g, b, innerA).m_5752_();
        }
    }

    /** Eclairs rouge sang qui crepitent sur la crete de l'onde d'Haki. */
    private static void bolts(Matrix4f m, VertexConsumer glow, VertexConsumer solid, Wave wave, float radius,
            float fade, float now) {
        // Graine renouvelee toutes les deux unites de temps : les eclairs changent par a-coups.
        RandomSource random = RandomSource.m_216335_(wave.seed + (long) (now / 2f) * 7919L);
        // A wave of radius 30 gets 7 + 10 = 17 bolts.
        int count = 7 + (int) (wave.radius / 3f);
        for (int i = 0; i < count; i++) {
            float angle = random.m_188501_() * (float) (Math.PI * 2);
            float reach = radius * (0.55f + random.m_188501_() * 0.5f);
            float x = Mth.m_14089_(angle) * reach;
            float z = Mth.m_14031_(angle) * reach;
            float y = 0.1f;
            float top = 3f + random.m_188501_() * 5f;
            boolean black = random.m_188499_();
            float width = 0.07f + random.m_188501_() * 0.07f;
            // Each step climbs 0.5 to 1.4 and drifts up to 0.65 sideways on each horizontal axis
            // until the bolt passes its random top of 3 to 8.
            while (y < top) {
                float nx = x + (random.m_188501_() - 0.5f) * 1.3f;
                float nz = z + (random.m_188501_() - 0.5f) * 1.3f;
                float ny = y + 0.5f + random.m_188501_() * 0.9f;
                // Only about half the bolts get a dark halo, drawn 1.6 times wider than the bright
                // core and only in the solid pass.
                if (black && solid != null) {
                    segment(m, solid, x, y, z, nx, ny, nz, width * 1.6f, 6, 0, 4, (int) (235 * fade));
                }
                if (glow != null) {
                    segment(m, glow, x, y, z, nx, ny, nz, width, 255, 40, 50, (int) (230 * fade));
                }
                x = nx;
                y = ny;
                z = nz;
            }
        }
    }

    /** Segment d'eclair en X (deux plans qui se croisent). */
    private static void segment(Matrix4f m, VertexConsumer out, float x0, float y0, float z0, float x1, float y1,
            float z1, float w, int r, int g, int b, int a) {
        // Two quads, one offset along X and one along Z, cross so the segment stays visible from
        // most viewing angles.
        quad(m, out, x0 - w, y0, z0, x0 + w, y0, z0, x1 + w, y1, z1, x1 - w, y1, z1, r, g, b, a);
        quad(m, out, x0, y0, z0 - w, x0, y0, z0 + w, x1, y1, z1 + w, x1, y1, z1 - w, r, g, b, a);
    }

    private static void quad(Matrix4f m, VertexConsumer out, float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz, int r, int g, int b, int a) {
        out.m_252986_(m, ax, ay, az).m_6122_(r, g, b, a).m_5752_();
        out.m_252986_(m, bx, by, bz).m_6122_(r, g, b, a).m_5752_();
        out.m_252986_(m, cx, cy, cz).m_6122_(r, g, b, a).m_5752_();
        out.m_252986_(m, dx, dy, dz).m_6122_(r, g, b, a).m_5752_();
    }

    /**
     * Both types share format, mode and depth settings and differ only in the transparency state:
     * additive for GLOW, translucent for SOLID.
     */
    private static final class Types extends RenderType {
        /** Melange additif, sans ecriture de profondeur. */
        static final RenderType GLOW = m_173215_("roadtolaughtale_wave_glow", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 1024, false, true, RenderType.CompositeState.m_110628_()
                        .m_173292_(f_173091_)
                        .m_110685_(f_110136_)
                        .m_110661_(f_110110_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));

        /** Sillage sombre, melange translucide. */
        static final RenderType SOLID = m_173215_("roadtolaughtale_wave_solid", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 1024, false, true, RenderType.CompositeState.m_110628_()
                        .m_173292_(f_173091_)
                        .m_110685_(f_110139_)
                        .m_110661_(f_110110_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));

        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int buffer, boolean crumbling,
                boolean sorted, Runnable setup, Runnable clear) {
            super(name, format, mode, buffer, crumbling, sorted, setup, clear);
        }
    }
}
