/*
 * Plays story voice lines and draws their subtitles, plus chapter and quest title banners, on the
 * client HUD. Network messages enter through playVoice and showTitle, which store at most one
 * subtitle and one title, each stamped with the shared tick clock. Each frame, render adds
 * partialTick to that clock, drops entries whose time has run out and draws the rest with fade
 * alphas computed from their age. Text is wrapped and scaled by the layout helpers. Logging out
 * clears the stored state.
 */
package xyz.sysaro.roadtolaughtale.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

import xyz.sysaro.roadtolaughtale.config.RTLClientConfig;
import xyz.sysaro.roadtolaughtale.story.StoryNetwork;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;

/**
 * Client-side HUD for story voice-line subtitles and chapter/quest titles.
 * {@link #playVoice} also plays the voice line's sound.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale", value = Dist.CLIENT)
public final class StoryHud {
    /**
     * The subtitle text may wrap to at most this many lines; title layouts pass their own limit of
     * 2. FADE_IN and FADE_OUT are lengths in ticks.
     */
    private static final int MAX_LINES = 3;
    private static final int FADE_IN = 5;
    private static final int FADE_OUT = 10;
    /**
     * Lower bound for the step-by-step shrinking in layout.
     */
    private static final float MIN_SCALE = 0.5F;
    private static final int PADDING = 4;

    /** Client tick clock, advanced only while the game is running. */
    private static long clock;

    /**
     * Only the latest subtitle and title are kept, so a new message replaces the one on screen.
     */
    private static @Nullable Subtitle subtitle;
    private static @Nullable Title title;
    /**
     * The last non-spatial voice sound, kept so the next one can stop it first.
     */
    private static @Nullable SoundInstance lastPersonal;

    private StoryHud() {
    }

    /** Plays a voice line's audio (if requested) and queues its subtitle. */
    public static void playVoice(StoryNetwork.Voice msg) {
        Minecraft mc = Minecraft.m_91087_();
        VoiceLine line = msg.line();

        if (msg.sound()) {
            boolean french = isFrench(mc);
            RegistryObject<SoundEvent> sound = line.getSound(french);
            // If the registry entry is missing or absent, no sound plays, but the subtitle is
            // still queued below.
            SoundEvent event = sound == null || !sound.isPresent() ? null : sound.get();
            if (event != null) {
                SoundInstance instance;
                if (msg.spatial()) {
                    // Spatial lines play at the message's coordinates and use the message's
                    // volume.
                    instance = new SimpleSoundInstance(
                            event, SoundSource.VOICE, msg.volume(), 1.0F,
                            SoundInstance.m_235150_(),
                            msg.x(), msg.y(), msg.z());
                } else {
                    // Only one non-positional voice line plays at a time
                    if (lastPersonal != null) {
                        mc.m_91106_().m_120399_(lastPersonal);
                    }
                    // The non-spatial form is non-looping, has no attenuation and is placed at
                    // 0,0,0 relative to the listener, with volume fixed at 1.0 instead of
                    // msg.volume().
                    instance = new SimpleSoundInstance(
                            event.m_11660_(), SoundSource.VOICE, 1.0F, 1.0F,
                            SoundInstance.m_235150_(),
                            false, 0, SoundInstance.Attenuation.NONE,
                            0, 0, 0, true);
                    lastPersonal = instance;
                }
                mc.m_91106_().m_120367_(instance);
            }
        }

        // Shows the subtitle for at least 40 ticks, whatever the audio does. For example, a line
        // of 25 ticks shows for 40 ticks, and one of 90 ticks shows for 90.
        subtitle = new Subtitle(line, clock, Math.max(40, line.getDurationTicks()));
    }

    /** Displays a chapter/quest title banner. */
    public static void showTitle(StoryNetwork.Title msg) {
        // Negative fades become 0 and stay becomes at least 1 tick, so the total lifetime is never
        // zero or negative.
        title = new Title(msg.title(), msg.subtitle(),
                clock, Math.max(0, msg.fadeIn()), Math.max(1, msg.stay()), Math.max(0, msg.fadeOut()));
    }

    private static boolean isFrench(Minecraft mc) {
        // A null code counts as not French. Any code beginning "fr" in any case matches.
        String code = mc.m_91102_().m_264236_();
        return code != null && code.toLowerCase(Locale.ROOT).startsWith("fr");
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Counts once per tick, in the END phase only. Start stamps and the time used for drawing
        // both come from this counter, so when it stops, fades and expiry freeze too.
        if (event.phase == TickEvent.Phase.END && !Minecraft.m_91087_().m_91104_()) {
            clock++;
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        subtitle = null;
        title = null;
        lastPersonal = null;
        xyz.sysaro.roadtolaughtale.life.client.ClientQuestTracker.reset();
    }

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Returning here also skips the expiry checks below, so entries are cleared only on frames
        // that get past this test.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) {
            return;
        }
        // partialTick makes fades move smoothly between ticks.
        float now = clock + partialTick;
        RenderSystem.enableBlend();
        g.m_280168_().m_85836_();
        // Inside a pushed pose, popped at the end, the HUD is drawn 200 units forward in z.
        g.m_280168_().m_252880_(0, 0, 200);

        if (title != null) {
            // Expiry is checked even when titles are disabled in the config, so a hidden title
            // still runs out on schedule.
            if (now > title.start + title.fadeIn + title.stay + title.fadeOut) {
                title = null;
            } else if (RTLClientConfig.titles()) {
                renderTitle(g, mc.f_91062_, title, now, width, height);
            }
        }
        if (subtitle != null) {
            if (now > subtitle.start + subtitle.duration) {
                subtitle = null;
            } else if (RTLClientConfig.subtitles()) {
                renderSubtitle(g, mc.f_91062_, subtitle, now, width, height);
            }
        }

        g.m_280168_().m_85849_();
        RenderSystem.disableBlend();
    }

    private static void renderSubtitle(GuiGraphics g, Font font, Subtitle sub, float now, int width, int height) {
        float age = now - sub.start;
        // Alpha is the lesser of the fade-in ramp and the fade-out ramp. With duration 40: at age
        // 2 it is 0.4, at age 20 it is 1, and at age 35 it is (40-35)/10 = 0.5.
        float alpha = Math.min(Math.min(1.0F, age / FADE_IN), (sub.duration - age) / (float) FADE_OUT);
        if (alpha <= 0.03F) {
            return;
        }

        // The width is a configured fraction of the screen, with a floor of 80. For example,
        // fraction 0.5 on a 320-wide screen gives 160, and on a 100-wide screen 50, raised to 80.
        int maxWidth = Math.max(80, (int) (width * RTLClientConfig.subtitleWidth()));
        Component speaker = sub.line.getSpeaker().getName();
        Component text = sub.line.getSubtitle().m_6881_() // Copy & set style
                .m_130940_(sub.line.getSpeaker().getTextColor());

        Layout layout = layout(font, text, maxWidth, RTLClientConfig.subtitleScale());
        // The scale is reduced further if the speaker name would be wider than maxWidth.
        float scale = Math.min(layout.scale, (float) maxWidth / Math.max(1, font.m_92852_(speaker)));
        int lineH = font.f_92708_ + 1;
        // One row is the speaker name, and the rest are the wrapped text lines.
        int rows = 1 + layout.lines.size();
        int textW = font.m_92852_(speaker);
        for (FormattedCharSequence seq : layout.lines) {
            textW = Math.max(textW, font.m_92724_(seq));
        }
        float boxW = textW * scale + PADDING * 2;
        // Subtracting scale trims the one-pixel gap that lineH adds after the last row.
        float boxH = rows * lineH * scale + PADDING * 2 - scale;

        // The box's bottom edge sits 78 pixels above the screen bottom.
        float bottom = height - 78;
        float top = bottom - boxH;
        float left = (width - boxW) / 2F;

        // Alpha is kept between 4 and 255. The background is black with 55% of that alpha.
        int a = Mth.m_14045_((int) (alpha * 255), 4, 255);
        int bg = (int) (a * 0.55F) << 24;
        g.m_280509_(Mth.m_14143_(left), Mth.m_14143_(top),
                Mth.m_14167_(left + boxW), Mth.m_14167_(bottom), bg);

        g.m_280168_().m_85836_();
        // The origin moves to the horizontal centre of the box top and is then scaled, so drawing
        // each line at minus half its width centres it.
        g.m_280168_().m_252880_(width / 2F, top + PADDING, 0);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        int color = 0xFFFFFF | (a << 24);
        g.m_280614_(font, speaker, -font.m_92852_(speaker) / 2, 0, color, true);
        int y = lineH;
        for (FormattedCharSequence seq : layout.lines) {
            g.m_280649_(font, seq, -font.m_92724_(seq) / 2, y, color, true);
            y += lineH;
        }
        g.m_280168_().m_85849_();
    }

    private static void renderTitle(GuiGraphics g, Font font, Title t, float now, int width, int height) {
        float age = now - t.start;
        float alpha;
        // Alpha is piecewise: a ramp up, full during stay, then a ramp down. For fadeIn 10, stay
        // 40, fadeOut 20: age 5 gives 0.5, age 30 gives 1, and age 60 gives 1 - 10/20 = 0.5. A
        // zero fadeIn shows at once, and a zero fadeOut hides at once.
        if (age < t.fadeIn) {
            alpha = t.fadeIn == 0 ? 1.0F : age / t.fadeIn;
        } else if (age < t.fadeIn + t.stay) {
            alpha = 1.0F;
        } else {
            alpha = t.fadeOut == 0 ? 0.0F : 1.0F - (age - t.fadeIn - t.stay) / t.fadeOut;
        }
        if (alpha <= 0.03F) {
            return;
        }
        int a = Mth.m_14045_((int) (alpha * 255), 4, 255);
        int color = 0xFFFFFF | (a << 24);

        // Titles wrap within 60% of the screen width, at least 80.
        int maxWidth = Math.max(80, (int) (width * 0.6F));
        Layout big = layout(font, t.title, maxWidth, RTLClientConfig.titleScale(), 2);
        // The subtitle uses half the title's final scale, but no less than 0.75, and is also
        // limited to two lines.
        Layout small = layout(font, t.subtitle, maxWidth, Math.max(0.75F, big.scale * 0.5F), 2);
        int lineH = font.f_92708_ + 1;
        // The title starts a quarter of the way down the screen. drawCentered returns the y just
        // below it, and the subtitle starts from there.
        float y = height * 0.25F;
        y = drawCentered(g, font, big, width, y, color, lineH);
        drawCentered(g, font, small, width, y + PADDING, color, lineH);
    }

    private static float drawCentered(GuiGraphics g, Font font, Layout layout,
                                      int width, float y, int color, int lineH) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(width / 2F, y, 0);
        g.m_280168_().m_85841_(layout.scale, layout.scale, 1.0F);
        int ly = 0;
        for (FormattedCharSequence seq : layout.lines) {
            g.m_280649_(font, seq, -font.m_92724_(seq) / 2, ly, color, true);
            ly += lineH;
        }
        g.m_280168_().m_85849_();
        // Returns the y below the block in screen units. For example, 2 lines of height 10 at
        // scale 2 add 40.
        return y + ly * layout.scale;
    }

    private static Layout layout(Font font, Component text, int maxWidth, float baseScale) {
        return layout(font, text, maxWidth, baseScale, MAX_LINES);
    }

    /** Splits the text, shrinking the scale to respect both the width and the number of lines. */
    private static Layout layout(Font font, Component text, int maxWidth, float baseScale, int maxLines) {
        // Starting from the base scale, which is at least MIN_SCALE, it steps down by 0.05 until
        // the text fits maxLines or reaches MIN_SCALE. Because split wraps at maxWidth/scale, a
        // smaller scale allows longer lines: for maxWidth 160, scale 2 wraps at 80 and scale 1 at
        // 160.
        float scale = Math.max(MIN_SCALE, baseScale);
        List<FormattedCharSequence> lines = split(font, text, maxWidth, scale);
        while (lines.size() > maxLines && scale > MIN_SCALE) {
            scale = Math.max(MIN_SCALE, scale - 0.05F);
            lines = split(font, text, maxWidth, scale);
        }

        // Starting at 1 keeps the division below defined when there are no lines or they have zero
        // width.
        int widest = 1;
        for (FormattedCharSequence seq : lines) {
            widest = Math.max(widest, font.m_92724_(seq));
        }
        // The scale is then capped so the widest wrapped line, scaled, fits maxWidth.
        scale = Math.min(scale, (float) maxWidth / widest);
        return new Layout(lines, scale);
    }

    private static List<FormattedCharSequence> split(Font font, Component text, int maxWidth, float scale) {
        // The wrap width is at least 20. The result is copied into an ArrayList.
        return new ArrayList<>(font.m_92923_(text, Math.max(20, (int) (maxWidth / scale))));
    }

    private record Layout(List<FormattedCharSequence> lines, float scale) {
    }

    /**
     * start is a clock tick, and duration is the number of ticks after start before expiry.
     */
    private record Subtitle(VoiceLine line, long start, int duration) {
    }

    /**
     * All timings are in ticks from start. Expiry comes after fadeIn + stay + fadeOut.
     */
    private record Title(Component title, Component subtitle,
                         long start, int fadeIn, int stay, int fadeOut) {
    }
}
