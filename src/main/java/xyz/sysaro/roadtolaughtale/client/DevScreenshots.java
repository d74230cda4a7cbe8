package xyz.sysaro.roadtolaughtale.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;

/**
 * Dev-only capture: polls a request file in the game directory, hides the HUD,
 * waits a few ticks and saves the framebuffer. Also handles bursts of frames
 * and scripted key presses, clicks and scrolls from a second request file.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale", value = Dist.CLIENT)
public final class DevScreenshots {
    private static final String REQUEST = "rtl_shot.request";
    private static int countdown = -1;
    private static String name = "shot";
    private static boolean hadHiddenGui;

    /** A held dev keypress and the player tick at which it is released. */
    private static KeyMapping held;
    private static int heldUntil;

    /** A captured sequence: frames left, capture every N ticks, next frame index,
     * ticks until the next capture, and a command sent before the first frame. */
    private static int burstLeft;
    private static int burstEvery = 1;
    private static int burstIndex;
    private static int burstWait;
    private static String burstCommand = "";

    private static int clientTicks;

    private DevScreenshots() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick after the game update, and never in a production build.
        if (event.phase != TickEvent.Phase.END || FMLEnvironment.production) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        mc.options.f_92126_ = false;

        // A held key must be re-pressed every tick until its hold expires.
        if (held != null) {
            pressKey(mc);
        }

        // While a burst runs, single captures and new requests wait.
        if (burstLeft > 0) {
            burst(mc);
            return;
        }

        if (countdown < 0) {
            // Poll the request files only every ten ticks.
            if (++clientTicks % 10 != 0) {
                return;
            }
            pressKey(mc);
            File request = new File(mc.gameDirectory, REQUEST);
            if (!request.isFile()) {
                return;
            }
            String wanted;
            try {
                wanted = Files.readString(request.toPath(), StandardCharsets.UTF_8).trim();
                // The request is deleted once read so it is not taken twice. If reading or
                // deleting fails, the request is logged and read again at the next poll.
                Files.delete(request.toPath());
            } catch (IOException cannotRead) {
                RoadToLaughTale.LOGGER.debug("Capture de dev : demande illisible.", cannotRead);
                return;
            }
            if (wanted.startsWith("burst:")) {
                // burst:<name>:<frames>:<every>[:command]
                String[] parts = wanted.split(":", 5);
                try {
                    // Any character outside letters, digits, _ and - becomes _, e.g. "a b/c"
                    // becomes "a_b_c".
                    name = parts[1].replaceAll("[^A-Za-z0-9_-]", "_");
                    // Frames are clamped to 1..120 and the interval to at least 1. Missing parts
                    // or non-numbers abort the burst.
                    burstLeft = Math.max(1, Math.min(120, Integer.parseInt(parts[2].trim())));
                    burstEvery = Math.max(1, Integer.parseInt(parts[3].trim()));
                } catch (RuntimeException malformed) {
                    burstLeft = 0;
                    return;
                }
                burstIndex = 0;
                // The first frame is taken on the fourth burst tick. The command goes out on the
                // second, two ticks earlier.
                burstWait = 4;
                burstCommand = parts.length > 4 ? parts[4].trim() : "";
                hadHiddenGui = mc.options.hideGui;
                // Names starting with ui_ keep the HUD visible; all other captures hide it.
                mc.options.hideGui = !name.startsWith("ui_");
                if (mc.screen != null) {
                    mc.setScreen(null);
                }
                return;
            }
            name = wanted.isEmpty() ? "shot" : wanted.replaceAll("[^A-Za-z0-9_-]", "_");
            hadHiddenGui = mc.options.hideGui;
            mc.options.hideGui = !name.startsWith("ui_");
            if (name.startsWith("3p_")) {
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
            // UI captures keep the open screen, except the pause menu; other captures close it.
            if (mc.screen != null && (!name.startsWith("ui_") || mc.screen instanceof PauseScreen)) {
                mc.setScreen(null);
            }
            // Give the chunks and the particles a few frames to settle.
            countdown = 6;
            return;
        }

        if (--countdown == 0) {
            // The chat message from the screenshot is discarded.
            Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(), message -> {
            });
            mc.options.hideGui = hadHiddenGui;
            if (name.startsWith("3p_")) {
                // The camera is set back to first person, not to the camera used before the
                // capture.
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            }
            countdown = -1;
        }
    }

    /** Keeps a held key down until its hold expires, then handles a key request:
     * respawn, reload, a click or scroll on the open screen, or a key press
     * (or hold) by the key's name. */
    private static void pressKey(Minecraft mc) {
        if (held != null) {
            // The hold is timed in player ticks and lasts 60 from the press.
            if (mc.player.tickCount >= heldUntil) {
                held.setDown(false);
                held = null;
            } else {
                held.setDown(true);
            }
        }
        File request = new File(mc.gameDirectory, "rtl_key.request");
        if (!request.isFile()) {
            return;
        }
        try {
            String wanted = Files.readString(request.toPath(), StandardCharsets.UTF_8).trim();
            Files.delete(request.toPath());
            if (wanted.equals("respawn")) {
                mc.player.respawn();
                mc.setScreen(null);
                return;
            }
            if (wanted.equals("reload")) {
                mc.reloadResourcePacks();
                return;
            }
            if (wanted.startsWith("click:") || wanted.startsWith("scroll:")) {
                // click:<x>,<y> and scroll:<clicks> on the open screen.
                if (mc.screen != null) {
                    if (wanted.startsWith("scroll:")) {
                        mc.screen.mouseScrolled(mc.screen.width / 2.0, mc.screen.height / 2.0,
                                -Integer.parseInt(wanted.substring(7).trim()));
                    } else {
                        String[] at = wanted.substring(6).split(",");
                        // Coordinates are given in GUI-scaled window units and mapped to the
                        // screen's size. The max(1) guards against dividing by zero.
                        double x = Double.parseDouble(at[0].trim()) * mc.screen.width / Math.max(1, mc.getWindow().getGuiScaledWidth());
                        double y = Double.parseDouble(at[1].trim()) * mc.screen.height / Math.max(1, mc.getWindow().getGuiScaledHeight());
                        mc.screen.mouseClicked(x, y, 0);
                        mc.screen.mouseReleased(x, y, 0);
                    }
                }
                return;
            }
            boolean hold = wanted.startsWith("hold:");
            String name = hold ? wanted.substring(5) : wanted;
            // Every mapping with that name is pressed; an unknown name does nothing.
            for (KeyMapping mapping : mc.options.keyMappings) {
                if (mapping.getName().equals(name)) {
                    if (hold) {
                        held = mapping;
                        heldUntil = mc.player.tickCount + 60;
                        mapping.setDown(true);
                    } else {
                        KeyMapping.click(mapping.getKey());
                    }
                }
            }
        } catch (IOException | RuntimeException cannotRead) {
            RoadToLaughTale.LOGGER.debug("Touche de dev : demande illisible.", cannotRead);
        }

    }

    /** One burst tick: closes the pause menu, sends the start command once,
     * then captures on the cadence. */
    private static void burst(Minecraft mc) {
        if (mc.screen instanceof PauseScreen) {
            mc.setScreen(null);
        }
        if (!burstCommand.isEmpty() && burstWait == 2 && mc.player.connection != null) {
            mc.player.connection.sendCommand(burstCommand);
            burstCommand = "";
        }
        if (--burstWait > 0) {
            return;
        }
        Screenshot.grab(mc.gameDirectory, String.format("%s_%02d.png", name, burstIndex),
                mc.getMainRenderTarget(), message -> {
                });
        burstIndex++;
        burstWait = burstEvery;
        if (--burstLeft <= 0) {
            // The HUD is restored after the last frame; the camera is left as it is.
            mc.options.hideGui = hadHiddenGui;
        }
    }
}
