/*
 * Drives the /rtlcine command through the booted game host and checks its replies and the single
 * test player's cinematic state. Tests that play or count cutscenes first end the prologue that
 * starts at login, so they begin from a known state. run returns the command's output, while
 * host.run only executes the command.
 */
package xyz.sysaro.roadtolaughtale.cinematic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import xyz.sysaro.roadtolaughtale.GameTest;

/** /rtlcine list|play|stop|reset. */
class PlayerCommandCinematicTest extends GameTest {

    @Test
    void listNamesTheLoadedCinematics() {
        String list = run("/rtlcine list");
        // The reply opens with the count of loaded cinematics, so adding or removing a cinematic
        // resource breaks this expected prefix of 20.
        assertTrue(list.startsWith("20 cinematics: roadtolaughtale:alabasta_rain, "), list);
        assertTrue(list.contains("roadtolaughtale:island_arrival") && list.contains("roadtolaughtale:prologue_execution"), list);
    }

    @Test
    void playStopAndResetDriveTheCutscenes() {
        host.run("/rtlcine stop"); // the login prologue
        assertTrue(Cinematics.hasSeen(player(), CinematicHooks.PROLOGUE));
        assertTrue(run("/rtlcine play island_arrival").contains("Playing roadtolaughtale:island_arrival for 1 player(s)."));
        host.tick(20);
        assertTrue(Cinematics.isPlaying(player()));
        assertTrue(said().contains("[hud] Hold Space to skip"), said()); // on the client's screen
        assertTrue(run("/rtlcine stop").contains("Stopped 1 cinematic(s)."));
        assertFalse(Cinematics.isPlaying(player()));
        // Reset clears the seen flags, which is what lets the campaign start the prologue again on
        // later ticks.
        assertTrue(run("/rtlcine reset").contains("Seen cinematics reset for 1 player(s)."));
        assertFalse(Cinematics.hasSeen(player(), CinematicHooks.PROLOGUE));
        host.tick(60); // so the campaign plays the prologue again
        assertTrue(Cinematics.isPlaying(player()) && Cinematics.hasSeen(player(), CinematicHooks.PROLOGUE));
        host.run("/rtlcine stop");
    }

    @Test
    void anUnknownCinematicIsRefused() {
        host.run("/rtlcine stop");
        // An unmatched name is echoed with the minecraft namespace, whereas a known bare name such
        // as island_arrival plays under the mod's namespace.
        assertTrue(run("/rtlcine play nope").contains("Unknown cinematic: minecraft:nope"));
        // Nothing is playing: the prologue was stopped first and the refused play started nothing,
        // so the count is 0.
        assertTrue(run("/rtlcine stop").contains("Stopped 0 cinematic(s)."), said());
    }
}
