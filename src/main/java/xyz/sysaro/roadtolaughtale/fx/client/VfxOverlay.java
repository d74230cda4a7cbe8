/*
 * Client-side 2D screen effects for a Forge mod, drawn in a GUI overlay registered below all
 * others, alongside a cinematic overlay registered above all others. Network messages enter
 * through play and title, which stamp per-effect state with the current Vfx3D.clock. tick clears
 * an expired title card, and clear resets everything. Each frame, render turns that state into
 * 0..1 progress values and draws the active effects in a fixed order. Colored quads are built from
 * hand-built triangles through rect and quad, and text is drawn through GuiGraphics.
 */
package xyz.sysaro.roadtolaughtale.fx.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

import xyz.sysaro.roadtolaughtale.cinematic.client.CinematicOverlay;
import xyz.sysaro.roadtolaughtale.fx.VfxNetwork;

/**
 * 2D 屏幕特效叠加层：全屏色彩闪、集中线、速度线、电影黑边、反色闪、标题卡与拟声字。
 * <p>
 * 覆盖语义：每类特效一条独立状态通道，新消息覆盖旧的；标题卡一次只显示一张，新卡覆盖旧卡。
 * <p>
 * 时效一律按 {@link Vfx3D#clock} 计算。
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VfxOverlay {

    private VfxOverlay() {
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // The VFX layer sits under the vanilla HUD, while the cinematic overlay is drawn over
        // everything.
        event.registerBelowAll("vfx", VfxOverlay::render);
        event.registerAboveAll("cinematic", CinematicOverlay::render);
    }

    // ---- 特效状态 ----

    private static final class Layer {
        /**
         * With start at -1000 and duration 1, age returns -1 for any clock of -999 or more, so a
         * layer that was never played stays hidden.
         */
        int start = -1000;
        int duration = 1;
        /** 本层颜色（0xRRGGBB）。 */
        int color;
        /** 强度（参数 p0，默认 1）。 */
        float strength;

        void go(VfxNetwork.Play msg) {
            this.start = Vfx3D.clock;
            // Duration is forced to at least 1, so the divisions in age and in the fade formulas
            // never divide by zero.
            this.duration = Math.max(1, msg.duration());
            // Any alpha byte sent in glow is dropped, and the result is reused as 0xRRGGBB when
            // building vertices.
            this.color = msg.glow() & 0xFFFFFF;
            this.strength = msg.p(0, 1.0F);
        }

        /** 0..1 进度；未播放 / 已播完返回 -1。 */
        float age(float partial) {
            // Example: start 100, duration 20, clock 105, partial 0.5 gives t 5.5 and progress
            // 0.275. At clock 120, t reaches 20 and the result is -1.
            float t = Vfx3D.clock + partial - this.start;
            return (t < 0 || t >= this.duration) ? -1 : t / (float) this.duration;
        }

        /** 已播放的 tick 数（含 partial）。 */
        float time(float partial) {
            // Unlike age, this has no bounds check, so callers use it only after age has confirmed
            // the layer is active.
            return Vfx3D.clock + partial - this.start;
        }
    }

    private static final Layer FOCUS = new Layer();   // 集中线
    private static final Layer INVERT = new Layer();  // 反色闪
    private static final Layer BARS = new Layer();    // 电影黑边
    private static final Layer SPEED = new Layer();   // 速度线
    private static final Layer WASH = new Layer();    // 全屏色彩闪
    private static final Layer DON = new Layer();     // 拟声字

    /**
     * Null whenever no card is showing, and render checks this before drawing it.
     */
    @Nullable
    private static Card card;

    private record Card(Component title, @Nullable Component subtitle, int color, int start, int duration) {
    }

    static void play(VfxNetwork.Play msg) {
        // Kinds 32 to 37 each restart one layer, and any other kind is ignored. Replaying a layer
        // discards its previous run.
        switch (msg.kind()) {
            case 32 -> FOCUS.go(msg);
            case 33 -> INVERT.go(msg);
            case 34 -> {
                // 重复触发时保留已展开的部分（最多 3 tick），黑边不会先收起再重新展开
                float left = BARS.age(0);
                // Progress is sampled at partial 0. Example: bars at tick 10 of a run give keep 3,
                // so the new run starts 3 ticks in with the bars already fully open. At tick 1 the
                // result is keep 1, and if the bars are idle the result is keep 0.
                int keep = left < 0 ? 0 : Math.min(3, (int) BARS.time(0));
                BARS.go(msg);
                BARS.start -= keep;
                // The duration grows by the same amount, so the new run still lasts the full
                // duration the message asked for.
                BARS.duration += keep;
            }
            case 35 -> SPEED.go(msg);
            case 36 -> WASH.go(msg);
            case 37 -> DON.go(msg);
            default -> {
            }
        }
    }

    /** 标题卡收包入口：装卡片态。 */
    public static void title(VfxNetwork.Title msg) {
        Component t = Component.Serializer.m_130701_(msg.title());
        // A null result from the serializer drops the message and leaves any current card in
        // place.
        if (t == null) return;
        Component sub = msg.subtitle().isEmpty() ? null : Component.Serializer.m_130701_(msg.subtitle());
        // Cards last at least 12 ticks, which covers the 5-tick slide-in and most of the 6-tick
        // fade-out.
        card = new Card(t, sub, msg.color() & 0xFFFFFF, Vfx3D.clock, Math.max(12, msg.duration()));
    }

    /** 标题卡到期后清除。 */
    static void tick() {
        // The check uses strict greater-than, so the card is removed on the first tick after its
        // duration has fully elapsed.
        if (card != null && Vfx3D.clock > card.start() + card.duration()) {
            card = null;
        }
    }

    /** 清空全部层与标题卡。 */
    static void clear() {
        // Only start is reset and each duration is kept.
        FOCUS.start = INVERT.start = BARS.start = SPEED.start = WASH.start = DON.start = -1000;
        card = null;
    }

    // ---- 渲染 ----

    private static void render(ForgeGui gui, GuiGraphics g, float partial, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        boolean gentle = mc.f_91066_.m_231935_().m_231551_();

        float wash = WASH.age(partial);
        float focus = FOCUS.age(partial);
        float speed = SPEED.age(partial);
        float bars = BARS.age(partial);
        float invert = INVERT.age(partial);
        float don = DON.age(partial);

        // Returning early when nothing is active skips all render-state changes for the frame.
        if (wash < 0 && focus < 0 && speed < 0 && bars < 0 && invert < 0 && don < 0 && card == null) {
            return;
        }

        g.m_280262_();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);

        // 全屏色彩闪，随进度衰减；开启减弱闪光选项时不绘制
        if (wash >= 0 && !gentle) {
            // Example: strength 1 at progress 0.75 gives 0.25^1.5, or 0.125 alpha.
            float a = WASH.strength * (float) Math.pow(1.0F - wash, 1.5);
            rect(m, 0, 0, width, height, WASH.color, a, a);
        }

        // 集中线
        if (focus >= 0) {
            focus(m, width, height, focus, partial);
        }

        // 速度线
        if (speed >= 0) {
            speed(m, width, height, speed, partial);
        }

        // 电影黑边：前 3 tick 展开，最后 7 tick 收起
        if (bars >= 0) {
            float t = BARS.time(partial);
            float open = Math.min(1.0F, t / 3.0F);
            // Example: t 1.5 gives open 0.5, which the easing raises to 0.75.
            open = 1.0F - (1.0F - open) * (1.0F - open);                                 // ease-out-quad 展开
            float close = Mth.m_14036_((BARS.duration - t) / 7.0F, 0.0F, 1.0F);          // 结束前 7 tick 收起
            // Each bar reaches 10.5% of the screen height at most, or about 50 px on a 480 px
            // screen.
            float bar = height * 0.105F * open * close;
            rect(m, 0, 0, width, bar, 0x000000, 1.0F, 1.0F);
            rect(m, 0, height - bar, width, height, 0x000000, 1.0F, 1.0F);
        }

        // 标题卡；绘字后恢复渲染状态
        if (card != null) {
            card(g, m, mc.f_91062_, card, partial, width, height);
            // The text drawn through GuiGraphics can change render state, so depth, cull, blend
            // and the position-color shader are set again before the next quads.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.setShader(GameRenderer::m_172811_);
        }

        // 拟声字；绘字后恢复渲染状态
        if (don >= 0) {
            don(g, mc.f_91062_, partial, width, height);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.setShader(GameRenderer::m_172811_);
        }

        // 反色闪：白色全屏配合反色混合；开启减弱闪光选项时不绘制
        if (invert >= 0 && !gentle) {
            // With a white source, the color becomes 1 - dst, which inverts every pixel drawn so
            // far. The alpha becomes the source alpha. Drawing this last means the inversion
            // covers all the other effects.
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            rect(m, 0, 0, width, height, 0xFFFFFF, 1.0F, 1.0F);
        }

        RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    // ---- 绘制工具 ----

    private static void rect(Matrix4f m, float x0, float y0, float x1, float y1, int rgb, float a0, float a1) {
        // The left edge gets alpha a0 and the right edge gets alpha a1, giving a horizontal alpha
        // gradient.
        quad(m, x0, y0, x1, y0, x1, y1, x0, y1, rgb, a0, a1, a1, a0);
    }

    private static void quad(Matrix4f m, float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy,
                             int rgb, float ta, float tb, float tc, float td) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        buf.m_252986_(m, ax, ay, 0).m_6122_(r, g, b, alpha(ta)).m_5752_();
        buf.m_252986_(m, dx, dy, 0).m_6122_(r, g, b, alpha(td)).m_5752_();
        buf.m_252986_(m, cx, cy, 0).m_6122_(r, g, b, alpha(tc)).m_5752_();
        buf.m_252986_(m, ax, ay, 0).m_6122_(r, g, b, alpha(ta)).m_5752_();
        buf.m_252986_(m, cx, cy, 0).m_6122_(r, g, b, alpha(tc)).m_5752_();
        buf.m_252986_(m, bx, by, 0).m_6122_(r, g, b, alpha(tb)).m_5752_();
        BufferUploader.m_231202_(buf.m_231175_());
    }

    private static int alpha(float a) {
        // The alpha is truncated toward zero, so 0.5 becomes 127.
        return Mth.m_14045_((int) (a * 255.0F), 0, 255);
    }

    /** 集中线：从屏幕边缘指向中心的细长三角，中心留空，每 2 tick 换一组随机分布。 */
    private static void focus(Matrix4f m, int width, int height, float age, float partial) {
        float t = FOCUS.time(partial);
        // The envelope fades in over 3 ticks and out over the last 5, and strength above 1 is
        // capped.
        float env = Math.min(1.0F, t / 3.0F) * Mth.m_14036_((FOCUS.duration - t) / 5.0F, 0.0F, 1.0F)
                * Math.min(1.0F, FOCUS.strength);
        // The seed depends on whole pairs of ticks, so the pattern holds steady for 2 ticks. For
        // example, t 5.5 gives the seed 9173 + 2*7919.
        RandomSource rnd = RandomSource.m_216335_(9173L + (long) (t / 2.0F) * 7919L);
        float cx = width * 0.5F, cy = height * 0.5F;
        // Reach is 6% past the half-diagonal, so the outer edges of the spokes pass beyond the
        // screen corners.
        float reach = (float) Math.sqrt(cx * cx + cy * cy) * 1.06F;
        int r = (FOCUS.color >> 16) & 0xFF, gg = (FOCUS.color >> 8) & 0xFF, bb = FOCUS.color & 0xFF;

        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        int n = 84;
        for (int i = 0; i < n; i++) {
            // Each of the 84 spokes gets a random angle within its own 1/84 slice of the circle,
            // so coverage stays even.
            float ang = 6.2831855F * (i + rnd.m_188501_()) / n;
            // The tip lies between 44% and 78% of reach from the center, which leaves the middle
            // clear.
            float inner = reach * (0.44F + rnd.m_188501_() * 0.34F);
            // The half-width is 0.35° to 1.65°, converted to radians.
            float half = (0.35F + rnd.m_188501_() * 1.3F) * (float) Math.PI / 180.0F;
            int a = alpha(env * (0.5F + rnd.m_188501_() * 0.5F));
            buf.m_252986_(m, cx + Mth.m_14089_(ang) * inner, cy + Mth.m_14031_(ang) * inner, 0).m_6122_(r, gg, bb, a).m_5752_();
            buf.m_252986_(m, cx + Mth.m_14089_(ang - half) * reach, cy + Mth.m_14031_(ang - half) * reach, 0).m_6122_(r, gg, bb, a).m_5752_();
            buf.m_252986_(m, cx + Mth.m_14089_(ang + half) * reach, cy + Mth.m_14031_(ang + half) * reach, 0).m_6122_(r, gg, bb, a).m_5752_();
        }
        BufferUploader.m_231202_(buf.m_231175_());
    }

    /** 速度线：水平细线，左端透明右端实色，每 tick 换一组随机分布。 */
    private static void speed(Matrix4f m, int width, int height, float age, float partial) {
        float t = SPEED.time(partial);
        // With strength 1, the alpha at progress 0.5 is half its starting value.
        float env = (1.0F - age) * Math.min(1.0F, SPEED.strength); // 随进度线性淡出，无淡入
        // A new seed is used every whole tick, so each tick shows a fresh set of lines.
        RandomSource rnd = RandomSource.m_216335_(4409L + (long) t * 104729L);
        for (int i = 0; i < 26; i++) {
            float y = rnd.m_188501_() * height;
            float len = width * (0.20F + rnd.m_188501_() * 0.55F);
            // The start x runs from -len to width, so a line can begin off-screen on the left and
            // still end on the screen.
            float x = rnd.m_188501_() * (width + len) - len;
            float h = 0.6F + rnd.m_188501_() * 1.6F;
            float a = env * (0.35F + rnd.m_188501_() * 0.6F);
            // The left end is transparent and the right end has alpha a.
            quad(m, x, y, x + len, y, x + len, y + h, x, y + h, SPEED.color, 0.0F, a, a, 0.0F);
        }
    }

    /** 拟声字：黑色描边，倾斜 9°，前 3 tick 由大缩小，前 9 tick 抖动，最后 6 tick 淡出。 */
    private static void don(GuiGraphics g, Font font, float partial, int width, int height) {
        float t = DON.time(partial);
        float in = Mth.m_14036_(t / 3.0F, 0.0F, 1.0F);
        float out = Mth.m_14036_((DON.duration - t) / 6.0F, 0.0F, 1.0F);
        int a = alpha(out);
        // The function skips drawing once the fade leaves the alpha below 8.
        if (a < 8) return;
        String text = "ドン!!";
        // Dividing by 9, the font line height, makes the text about 20% of the screen height at
        // rest. It starts 1.7 times larger and shrinks back over 3 ticks. Example: height 480
        // gives a scale near 18.1 at t 0 and near 10.7 at rest.
        float scale = height * 0.20F / 9.0F * (1.7F - 0.7F * in);
        // 抖动幅度在前 9 tick 内逐渐减弱到 0
        float shaking = t < 9.0F ? (1.0F - t / 9.0F) * height * 0.012F : 0.0F;
        RandomSource rnd = RandomSource.m_216335_(7717L + (long) t * 31L);
        float x = width * 0.60F + (rnd.m_188501_() - 0.5F) * 2.0F * shaking;
        float y = height * 0.20F + (rnd.m_188501_() - 0.5F) * 2.0F * shaking;

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-9.0F)); // 绕 Z 轴倾斜 9°
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        int w = font.m_92895_(text);
        // Eight copies in black, offset by one unit around the text, form the outline before the
        // colored text is drawn on top.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) {
                    g.m_280056_(font, text, -w / 2 + dx, dy, (a << 24) | 0x000000, false);
                }
            }
        }
        g.m_280056_(font, text, -w / 2, 0, (a << 24) | (0xFFFFFF & DON.color), false);
        g.m_280168_().m_85849_();
        g.m_280262_();
    }

    /** 标题卡：斜切黑底带从左侧滑入、向左侧滑出，带彩色描线与一次扫光；主标题加粗斜体，副标题缩小显示在上方。 */
    private static void card(GuiGraphics g, Matrix4f m, Font font, Card card, float partial, int width, int height) {
        float t = Vfx3D.clock + partial - card.start();
        // 前 5 tick 滑入（带回弹），最后 6 tick 淡出并向左移出
        float in = Mth.m_14036_(t / 5.0F, 0.0F, 1.0F);
        in = 1.0F + 2.2F * (in - 1.0F) * (in - 1.0F) * (in - 1.0F) + 1.2F * (in - 1.0F) * (in - 1.0F); // easeOutBack
        float out = Mth.m_14036_((card.duration() - t) / 6.0F, 0.0F, 1.0F);
        float alpha = out;
        // Example: with width 800 at t 0, the offset is -560. During the fade-out, the offset
        // slides up to a further 12% of the width to the left.
        float off = -(1.0F - in) * width * 0.70F - (1.0F - out) * width * 0.12F; // 左入左出

        float h = Math.max(24.0F, height * 0.085F);
        float yTop = height * 0.20F;
        float yBot = yTop + h;
        float slant = h * 0.55F;
        float x0 = -30.0F + off;
        float x1 = width * 0.66F + off;

        // 底带至少容下放大后的主标题
        Component main = card.title().m_6881_().m_130944_(ChatFormatting.BOLD, ChatFormatting.ITALIC);
        float mainScale = h * 0.60F / 9.0F;
        float mainW = font.m_92852_(main) * mainScale;
        // The band is widened so it reaches past the scaled title's right edge plus a margin of
        // one band height.
        x1 = Math.max(x1, 30.0F + off + slant + mainW + h);

        // 黑底带（斜切前缘）+ 上下彩色描线 + 前 8 tick 扫光
        quad(m, x0 + slant, yTop, x1 + slant, yTop, x1, yBot, x0, yBot, 0x000000, 0.74F * alpha, 0, 0, 0.74F * alpha);
        // A 1.5 px colored line runs along the top edge, following its slanted offset.
        quad(m, x0 + slant, yTop - 1.5F, x1 + slant, yTop - 1.5F, x1 + slant, yTop,
                x0 + slant, yTop, card.color(), alpha, 0, 0, alpha);
        // A 3 px colored line sits under the band, ending at 80% of x1.
        quad(m, x0, yBot, x1 * 0.8F, yBot, x1 * 0.8F - slant * 0.1F, yBot + 3.0F, x0 - slant * 0.1F, yBot + 3.0F,
                card.color(), alpha, 0, 0, alpha);
        if (t < 8.0F) {
            float prog = t / 8.0F;
            float sx = Mth.m_14179_(prog, x0, x1);
            float wv = 26.0F;
            // The highlight's alpha drops linearly to 0 by tick 8.
            float ca = 0.55F * (1.0F - prog) * alpha;
            quad(m, sx + slant, yTop, sx + slant + wv, yTop, sx + wv, yBot, sx, yBot,
                    0xFFFFFF, ca, ca, ca, ca);
        }

        int a = alpha(alpha);
        if (a < 8) return;

        float tx = 18.0F + off + slant * 0.60F;
        // This centers the 9-unit-tall scaled text vertically in the band, then shifts it down by
        // one scaled unit.
        float ty = yTop + (h - 9.0F * mainScale) * 0.5F + mainScale;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(tx, ty, 0);
        g.m_280168_().m_85841_(mainScale, mainScale, 1.0F);
        // The copy offset by (1,1) in the card color acts as the shadow behind the white title.
        g.m_280614_(font, main, 1, 1, (a << 24) | (card.color() & 0xFFFFFF), false);   // 彩色投影
        g.m_280614_(font, main, 0, 0, (a << 24) | 0xFFFFFF, false);
        g.m_280168_().m_85849_();

        // 副标题
        if (card.subtitle() != null) {
            // The subtitle is 42% of the title's size but never drawn below scale 1. It sits above
            // the band with a 4 px gap.
            float subScale = Math.max(1.0F, mainScale * 0.42F);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(tx + slant * 0.5F, yTop - 9.0F * subScale - 4.0F, 0);
            g.m_280168_().m_85841_(subScale, subScale, 1.0F);
            g.m_280614_(font, card.subtitle().m_6881_().m_130940_(ChatFormatting.ITALIC), 0, 0,
                    (a << 24) | (card.color() & 0xFFFFFF), true);
            g.m_280168_().m_85849_();
        }
        g.m_280262_();
    }
}
