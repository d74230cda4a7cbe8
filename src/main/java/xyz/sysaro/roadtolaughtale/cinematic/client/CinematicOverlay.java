/*
 * Draws the cinematic HUD each frame from the static state in CinematicFx, in a fixed order:
 * multiplicative color tint, vignette, letterbox bars, the full-screen fade, then the title card,
 * dialogue lines and skip hint on top so text stays readable through the fade. Each animated value
 * is sampled with the frame's partial tick, so motion stays smooth between ticks. The overlay only
 * reads CinematicFx and never changes it. render returns at once when CinematicFx.visible()
 * reports nothing to show, and cover() gives a fade-only path.
 */
package xyz.sysaro.roadtolaughtale.cinematic.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.joml.Matrix4f;

/**
 * Draws the cinematic HUD layers: color tint, the vignette, the letterbox and fade,
 * text cards, speaker-attributed lines and the skip-hold indicator. Works in screen space.
 */
public final class CinematicOverlay {

    private static final ResourceLocation VIGNETTE = new ResourceLocation("textures/misc/vignette.png");
    /**
     * Letterbox bar height as a fraction of screen height at full LETTERBOX value; a
     * 480-pixel-tall screen gets bars of round(480 * 0.12) = 58 pixels each.
     */
    private static final float BAR = 0.12f;

    private CinematicOverlay() {}

    public static void render(ForgeGui gui, GuiGraphics g, float partial, int width, int height) {
        if (!CinematicFx.visible()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        g.m_280262_();

        tint(g, partial, width, height);
        vignette(g, partial, width, height);

        // Letterbox bars.
        float box = CinematicFx.LETTERBOX.value(partial);
        // The bar scales with the letterbox tween; at 0.5 on a 480-pixel screen it is round(28.8)
        // = 29 pixels.
        int bar = Math.round(height * BAR * box);
        if (bar > 0) {
            g.m_280509_(0, 0, width, bar, 0xFF000000);
            g.m_280509_(0, height - bar, width, height, 0xFF000000);
        }

        // Fade covers everything drawn so far; text goes on top.
        fill(g, width, height, CinematicFx.fadeColor, CinematicFx.FADE.value(partial));

        Font font = mc.f_91062_;
        if (CinematicFx.title != null) {
            title(g, font, CinematicFx.title, partial, width, height);
        }
        // Lines are placed against at least the full-size bar height, so their position stays
        // fixed while the bars slide in or are off.
        lines(g, font, partial, width, height, Math.max(bar, Math.round(height * BAR)));
        // The skip hint gets at least 14 pixels of band to centre in, even with no letterbox.
        skipHint(g, font, width, height, Math.max(bar, 14));
    }

    /** Draws only the fade, at its current value. */
    static void cover(GuiGraphics g, int width, int height) {
        // Uses partial 0, so the fade is sampled at the current tick without interpolation.
        fill(g, width, height, CinematicFx.fadeColor, CinematicFx.FADE.value(0));
    }

    private static void fill(GuiGraphics g, int width, int height, int rgb, float alpha) {
        // Alpha at or below 0.004 would round to at most 1 of 255, so the fill is skipped.
        if (alpha <= 0.004f) {
            return;
        }
        int a = Mth.m_14045_(Math.round(alpha * 255F), 0, 255);
        // The alpha byte goes in the top eight bits above the masked RGB.
        g.m_280509_(0, 0, width, height, (a << 24) | (rgb & 0xFFFFFF));
    }

    private static void tint(GuiGraphics g, float partial, int width, int height) {
        float strength = CinematicFx.TINT.value(partial);
        if (strength <= 0.004f) {
            return;
        }
        int rgb = CinematicFx.tintColor;
        // Each channel blends from 1 (no change when multiplied) toward the tint color; tint
        // 0xFF8000 at strength 0.5 gives r = 1, g ≈ 0.75, b = 0.5.
        float r = Mth.m_14179_(strength, 1f, (rgb >> 16 & 0xFF) / 255f);
        float gr = Mth.m_14179_(strength, 1f, (rgb >> 8 & 0xFF) / 255f);
        float b = Mth.m_14179_(strength, 1f, (rgb & 0xFF) / 255f);

        RenderSystem.enableBlend();
        // Source factor DST_COLOR with destination ZERO makes the result source times destination,
        // so the quad multiplies the screen by the tint color.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.DST_COLOR, GlStateManager.DestFactor.ZERO);
        RenderSystem.setShader(GameRenderer::m_172811_);
        Matrix4f matrix = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Four corners spanning the whole screen form one full-screen quad.
        buffer.m_252986_(matrix, 0, height, 0).m_85950_(r, gr, b, 1f).m_5752_();
        buffer.m_252986_(matrix, width, height, 0).m_85950_(r, gr, b, 1f).m_5752_();
        buffer.m_252986_(matrix, width, 0, 0).m_85950_(r, gr, b, 1f).m_5752_();
        buffer.m_252986_(matrix, 0, 0, 0).m_85950_(r, gr, b, 1f).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
        // Blend state is restored so later HUD drawing is not multiplied too.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    private static void vignette(GuiGraphics g, float partial, int width, int height) {
        float strength = CinematicFx.VIGNETTE.value(partial);
        if (strength <= 0.004f) {
            return;
        }
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // ZERO and ONE_MINUS_SRC_COLOR give destination times (1 - source), darkening the screen
        // where the texture is bright; scaling the color by strength weakens that darkening.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR);
        g.m_280246_(strength, strength, strength, 1f);
        g.m_280398_(VIGNETTE, 0, 0, -90, 0, 0, width, height, width, height);
        g.m_280246_(1f, 1f, 1f, 1f);
        // Depth state is restored in the reverse order it was changed.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    private static void title(GuiGraphics g, Font font, CinematicFx.Title card, float partial,
                              int width, int height) {
        float age = CinematicFx.clock + partial - card.start();
        // Fades in over the first 14 ticks and out over the last 12; with duration 60 at age 54,
        // in = 1 and out = 0.5, so alpha is 0.5.
        float in = Mth.m_14036_(age / 14f, 0, 1);
        float out = Mth.m_14036_((card.duration() - age) / 12f, 0, 1);
        float alpha = Math.min(in, out);
        // Nothing is drawn while the card is almost fully transparent.
        if (alpha <= 0.02f) {
            return;
        }
        // Any style other than "location" or "boss" is drawn as a chapter card.
        switch (card.style()) {
            case "location" -> location(g, font, card, age, alpha, width, height);
            case "boss" -> boss(g, font, card, in, alpha, width, height);
            default -> chapter(g, font, card, in, alpha, width, height);
        }
    }

    private static void chapter(GuiGraphics g, Font font, CinematicFx.Title card, float in,
                                float alpha, int width, int height) {
        // Dark band that widens as the card fades in, edged by rules in the card color.
        float grow = 1f - (1f - in) * (1f - in);
        // grow is an ease-out of in: at in = 0.5 it is 0.75, so the band spans 0.86 * 0.75 of the
        // screen width.
        int bandWidth = Math.round(width * 0.86f * grow);
        int cx = width / 2;
        int cy = Math.round(height * 0.42f);
        int half = 28;
        int x0 = cx - bandWidth / 2;
        int x1 = cx + bandWidth / 2;
        g.m_280509_(x0, cy - half, x1, cy + half, argb(alpha * 0.6f, 0x000000));
        g.m_280509_(x0, cy - half - 2, x1, cy - half - 1, argb(alpha, card.color()));
        g.m_280509_(x0, cy + half + 1, x1, cy + half + 2, argb(alpha, card.color()));
        // Little notches at opposite ends of the rules.
        g.m_280509_(x0 - 3, cy - half - 3, x0, cy - half, argb(alpha, card.color()));
        g.m_280509_(x1, cy + half, x1 + 3, cy + half + 3, argb(alpha, card.color()));

        Component title = card.title().m_6881_().m_130940_(ChatFormatting.BOLD);
        // Scales the title to fit 78% of the width, capped at 3; a 200-pixel title on a 400-pixel
        // screen gets 312 / 200 = 1.56. Math.max(1, ...) keeps an empty title from dividing by
        // zero.
        float scale = Math.min(3.0f, (width * 0.78f) / Math.max(1, font.m_92852_(title)));
        // The title moves up when there is a subtitle, to leave room for it below.
        drawCentered(g, font, title, cx, cy - (card.subtitle() != null ? 17 : 11), scale,
                argb(alpha, card.color()));
        if (card.subtitle() != null) {
            Component sub = card.subtitle().m_6881_().m_130940_(ChatFormatting.ITALIC);
            drawCentered(g, font, sub, cx, cy + 12, 1.0f, argb(alpha, 0xEDE3CF));
        }
    }

    private static void location(GuiGraphics g, Font font, CinematicFx.Title card, float age,
                                 float alpha, int width, int height) {
        String full = card.title().getString();
        // Typewriter reveal: at age 10 the first 14 characters show, clamped so substring never
        // runs past the string's end.
        int shown = Mth.m_14045_((int) (age * 1.4f), 0, full.length()); // ~1.4 chars/tick
        int x = Math.round(width * 0.06f);
        int y = Math.round(height * 0.88f) - 30;
        // Rule growing left to right.
        g.m_280509_(x, y + 12, x + Math.min(font.m_92895_(full), (int) (age * 8f)), y + 13,
                argb(alpha, card.color()));
        // The rule grows 8 pixels per tick and stops at the text's full width.
        g.m_280056_(font, full.substring(0, shown), x, y, argb(alpha, 0xF4ECDD), true);
        if (card.subtitle() != null) {
            // The subtitle starts fading in at age 20 and is fully visible at age 30.
            float sub = Mth.m_14036_((age - 20f) / 10f, 0, 1);
            g.m_280614_(font, card.subtitle().m_6881_().m_130940_(ChatFormatting.ITALIC),
                    x, y + 17, argb(alpha * sub, 0xCFC3AE), true);
        }
    }

    private static void boss(GuiGraphics g, Font font, CinematicFx.Title card, float in,
                             float alpha, int width, int height) {
        int y = Math.round(height * 0.64f);
        int x = Math.round(width * 0.08f);
        // Same ease-out as the chapter band, driving both bar width and the name's slide.
        float slide = 1f - (1f - in) * (1f - in);
        int barWidth = Math.round(width * 0.55f * slide);
        g.m_280509_(x, y + 26, x + barWidth, y + 29, argb(alpha, 0xB3001B));
        g.m_280509_(x, y + 30, x + Math.round(barWidth * 0.6f), y + 31,
                argb(alpha * 0.7f, 0xB3001B));
        if (card.subtitle() != null) {
            g.m_280614_(font, card.subtitle().m_6881_().m_130940_(ChatFormatting.ITALIC),
                    x, y - 12, argb(alpha, 0xE04050), true);
        }
        Component name = card.title().m_6881_().m_130940_(ChatFormatting.BOLD);
        float scale = Math.min(3.2f, (width * 0.60f) / Math.max(1, font.m_92852_(name)));
        g.m_280168_().m_85836_();
        // The name slides in from 30 pixels left of x and reaches x when slide is 1.
        g.m_280168_().m_252880_(x + (1f - slide) * -30f, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280614_(font, name, 0, 0, argb(alpha, card.color()), true);
        g.m_280168_().m_85849_();
    }

    private static void lines(GuiGraphics g, Font font, float partial, int width, int height, int bar) {
        List<CinematicFx.Line> lines = CinematicFx.LINES;
        if (lines.isEmpty()) {
            return;
        }
        // The start position assumes one 10-pixel row plus a 1-pixel gap per entry; an entry that
        // wraps to more rows pushes the entries after it further down.
        int y = height - bar / 2 - 4 - (lines.size() - 1) * 11;
        for (CinematicFx.Line line : lines) {
            float age = CinematicFx.clock + partial - line.start();
            // Each line fades in over 5 ticks and out over its last 6.
            float alpha = Math.min(Mth.m_14036_(age / 5f, 0, 1),
                    Mth.m_14036_((line.duration() - age) / 6f, 0, 1));
            if (alpha > 0.02f) {
                // A speaker, when present, is shown bold in its own color, followed by two spaces
                // and the white text.
                Component text = line.speaker() == null
                        ? line.text().m_6881_().m_130940_(ChatFormatting.WHITE)
                        : Component.m_237119_()
                        .m_7220_(line.speaker().m_6881_().m_130938_(
                                s -> s.m_178520_(line.speakerColor()).m_131136_(true)))
                        .m_7220_(Component.m_237113_("  "))
                        .m_7220_(line.text().m_6881_().m_130940_(ChatFormatting.WHITE));
                List<FormattedCharSequence> wrapped =
                        font.m_92923_(text, Math.round(width * 0.6f));
                for (var part : wrapped) {
                    g.m_280649_(font, part, (width - font.m_92724_(part)) / 2, y, argb(alpha, 0xFFFFFF), true);
                    y += 10;
                }
            }
            // The gap is added even for an entry that was too faint to draw, so the others do not
            // shift.
            y += 1;
        }
    }

    private static void skipHint(GuiGraphics g, Font font, int width, int height, int bar) {
        float progress = CinematicFx.skipProgress;
        if (progress < 0) {
            return;
        }
        Component hint = Component.m_237110_("roadtolaughtale.cinematic.skip_hint",
                CinematicDirector.jumpKey());
        int w = font.m_92852_(hint);
        int x = width - w - 10;
        // Centres the hint in the top band, capped at 24 pixels and kept at least 4 pixels from
        // the edge; with a 58-pixel bar, y = 12 - 6 = 6.
        int y = Math.max(4, Math.min(bar, 24) / 2 - 6);
        // The hint brightens once the hold has started.
        float alpha = progress > 0 ? 0.95f : 0.55f;
        g.m_280614_(font, hint, x, y, argb(alpha, 0xD8D8D8), false);
        // Hold-to-skip progress bar under the hint.
        int barY = y + 10;
        g.m_280509_(x, barY, x + w, barY + 1, argb(0.35f, 0xFFFFFF));
        // Progress is clamped to 0..1 so the filled bar never exceeds the hint's width.
        g.m_280509_(x, barY, x + Math.round(w * Mth.m_14036_(progress, 0, 1)), barY + 1,
                argb(0.95f, 0xF2C94C));
    }

    private static void drawCentered(GuiGraphics g, Font font, Component text, int cx, int y,
                                     float scale, int color) {
        g.m_280168_().m_85836_();
        // Translating before scaling keeps cx as the centre at any scale.
        g.m_280168_().m_252880_(cx, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        // Offsetting by half the unscaled width centres the text, because the scale applies to the
        // offset as well.
        g.m_280614_(font, text, -font.m_92852_(text) / 2, 0, color, true);
        g.m_280168_().m_85849_();
    }

    private static int argb(float alpha, int rgb) {
        int a = Mth.m_14045_(Math.round(alpha * 255F), 0, 255);
        // The alpha byte is never below 5, so a nearly faded color still has a nonzero alpha;
        // alpha 0.01 rounds to 3 and is raised to 5.
        return (Math.max(a, 5) << 24) | (rgb & 0xFFFFFF);
    }
}
