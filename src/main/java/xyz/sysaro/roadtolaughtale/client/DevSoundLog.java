/*
 * In development runs only, registers a sound listener once, on the first end-phase client tick.
 * From then on, each sound in the mod's namespace appends one line to a log file in the game
 * directory. The line holds the game time, the event and file paths, the instance volume, the
 * category and master option volumes, and the distance from the player.
 */
package xyz.sysaro.roadtolaughtale.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;

/**
 * Dev-only: every sound of our mod, with the volume the settings actually
 * give it, appended to {@code rtl_sounds.log}.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale", value = Dist.CLIENT)
public final class DevSoundLog {
    /**
     * Set before registering, so later ticks return at once and the listener is added only once.
     */
    private static boolean hooked;

    private DevSoundLog() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (hooked || event.phase != TickEvent.Phase.END || FMLEnvironment.production) {
            return;
        }
        hooked = true;
        Minecraft.getInstance().getSoundManager().addListener(DevSoundLog::heard);
    }

    private static void heard(SoundInstance sound, WeighedSoundEvents events) {
        if (!"roadtolaughtale".equals(sound.getLocation().getNamespace())) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Uses -1 when no level is loaded. The distance is 0 for relative sounds or when there is
        // no player.
        long time = mc.level == null ? -1 : mc.level.getGameTime();
        double away = mc.player == null || sound.isRelative() ? 0
                : Math.sqrt(mc.player.distanceToSqr(sound.getX(), sound.getY(), sound.getZ()));
        // Locale.ROOT keeps the decimal point a dot whatever the user's locale is.
        String line = String.format(Locale.ROOT,
                "%d %s fichier=%s volume=%.2f categorie=%s(%.2f) general=%.2f distance=%.1f%n",
                time, sound.getLocation().getPath(), sound.getSound().getLocation().getPath(), sound.getVolume(),
                sound.getSource().getName(), mc.options.getSoundSourceVolume(sound.getSource()),
                mc.options.getSoundSourceVolume(SoundSource.MASTER), away);
        try {
            // CREATE plus APPEND makes the file on the first line and only adds to it afterwards;
            // nothing here truncates it.
            Files.writeString(new File(mc.gameDirectory, "rtl_sounds.log").toPath(), line,
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException cannotWrite) {
            // A failed write is only logged at debug level, and that line is dropped.
            RoadToLaughTale.LOGGER.debug("Journal des sons : ligne perdue.", cannotWrite);
        }
    }
}
