/*
 * Runs each player command through the host and checks the chat text it returns. The setup before
 * each test puts the player back at 0.5, 63, 0.5 in the server's main level with
 * GameType.SURVIVAL, stops any cinematic and empties the captured output, so said() holds only
 * what the test itself caused. Several tests compare two spellings of one command for exact
 * equality (/wanted and /primes, /career and /carriere, /island and /ile, /works and /chantier),
 * so both must print the same text.
 */
package xyz.sysaro.roadtolaughtale.world;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.entities.CaptainEntity;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;

/** The players' own commands: /passage, /wanted, /train, /career, /base, /ile, /chantier. */
class PlayerCommandTest extends GameTest {

    @BeforeEach
    void atSpawn() {
        // Stops a cinematic only when one is playing, so each test starts outside one.
        if (Cinematics.isPlaying(player())) host.run("/rtlcine stop");
        player().m_143403_(GameType.SURVIVAL);
        player().m_8999_(host.server.m_129783_(), 0.5, 63, 0.5, 0, 0);
        // Cleared last, so the setup's own messages never reach said().
        clearOutput();
    }

    @Test
    void passageShowsTheWaysIntoAndOutOfTheRealms() {
        BlockPos dive = FishmanRealm.diveSite(host.server);
        String in = run("/passage");
        // The dive site is printed as x and z only, while the exit below also prints y.
        assertTrue(in.contains("The dive site to Fishman Island is at " + dive.m_123341_() + ", " + dive.m_123343_() + "."), in);
        assertTrue(in.contains("The Knock Up Stream to the sky is at "), in);
        run("/rtl tp fishman_island");
        BlockPos exit = FishmanRealm.spot("exit");
        assertTrue(run("/passage").contains("The way back to the surface is at "
                + exit.m_123341_() + ", " + exit.m_123342_() + ", " + exit.m_123343_() + "."), said());
    }

    @Test
    void wantedAndPrimesListTheBountyBoard() {
        String board = run("/wanted");
        assertTrue(board.startsWith("Wanted Posters"), board);
        assertTrue(board.contains("] Wapol (Baku Baku no Mi) - Drum Island - 1 400 000 berries"), board);
        // (?s) lets . cross newlines, so the whole board must end with the line "Defeated: N/85".
        assertTrue(board.matches("(?s).*\nDefeated: \\d+/85"), board);
        assertEquals(board, run("/primes"));
    }

    @Test
    void aCaptainFelledByThePlayerIsMarkedOnTheBoard() {
        assertTrue(run("/wanted").contains("[Wanted] Higuma - Dawn Island"));
        // Spawns a captain by hand; the persistent tag below, not the entity type, is what links
        // it to Higuma's poster.
        CaptainEntity higuma = RTLEntities.CAPTAIN.get().m_20615_(level());
        higuma.m_6027_(3.5, 63, 0.5);
        higuma.getPersistentData().m_128359_("RoadToLaughTaleMiniBoss", "higuma");
        level().m_7967_(higuma);
        // 100 000 damage built from player() credits the kill to the player; the assertion that
        // follows makes sure the blow was enough before the board is read.
        higuma.m_6469_(level().m_269111_().m_269075_(player()), 100_000f);
        assertFalse(higuma.m_6084_());
        String board = run("/wanted");
        // One beaten poster moves the count to 1/85.
        assertTrue(board.contains("[Beaten] Higuma - Dawn Island") && board.endsWith("Defeated: 1/85"), board);
    }

    @Test
    void trainShowsTheScheduleAndGoTakesYouToTheStop() {
        String board = run("/train");
        assertTrue(board.startsWith("The Sea Train "), board);
        assertTrue(board.contains(" makes ") && board.contains(" and needs "), board);
        String go = run("/train go");
        // Keeps only the two numbers inside "(x z)". For "(100 -40)" the player must stand at
        // 102.5 and -42.5, the stop shifted by +2.5 on x and -2.5 on z.
        String[] xz = go.replaceAll(".*\\((-?\\d+) (-?\\d+)\\).*", "$1 $2").split(" ");
        assertEquals(Integer.parseInt(xz[0]) + 2.5, player().m_20185_(), 0.01, go);
        assertEquals(Integer.parseInt(xz[1]) - 2.5, player().m_20189_(), 0.01, go);
    }

    @Test
    void careerAndCarriereShowTheLedger() {
        // Sets the pirate deed first, so the ledger opens with "Pirate, bounty ".
        host.run("/rtl deed pirate");
        String ledger = run("/career");
        assertTrue(ledger.startsWith("Pirate, bounty ") && ledger.contains("\nDefeat Marines and famous pirates"), ledger);
        assertTrue(ledger.contains("\nWill: ") && ledger.contains("\nWorld era: 0\nSaga: "), ledger);
        assertEquals(ledger, run("/carriere"));
    }

    @Test
    void baseIsFoundedBuiltAndCallsYouHome() {
        // With no base, the reply gives the founding price of 100 000.
        assertTrue(run("/base").contains("You have no base. Founding one costs 100 000."));
        // 5.5, 63, 5.5 is expected to lack solid ground; the same command then succeeds back at
        // 0.5, 63, 0.5.
        player().m_8999_(level(), 5.5, 63, 5.5, 0, 0);
        assertTrue(run("/base found").contains("You need solid ground to found a base."));
        player().m_8999_(level(), 0.5, 63, 0.5, 0, 0);
        player().m_143403_(GameType.CREATIVE); // creative pays no fee
        assertTrue(run("/base found").contains("You founded your base here."), said());
        assertTrue(run("/base found").contains("You already have a base."));
        // Home stays refused until a Quarters is built.
        assertTrue(run("/base home").contains("Your base needs a Quarters first."));
        assertTrue(run("/base build quarters").contains("Built: Quarters (lets you return home)"), said());
        player().m_8999_(level(), 200.5, 63, 200.5, 0, 0);
        // Ticks after the long move so the server settles the new position before home is asked
        // for.
        host.tick(20);
        assertTrue(run("/base home").contains("You are back at your base."));
        // Home lands at 1.5, -1.5, not at the founding spot 0.5, 0.5.
        assertEquals(1.5, player().m_20185_(), 0.01);
        assertEquals(-1.5, player().m_20189_(), 0.01);
        player().m_143403_(GameType.SURVIVAL); // outside creative, home only every ten minutes
        // Right after a trip, a survival player is told the wait in minutes.
        assertTrue(run("/base home").contains("You can go home again in 11 min."), said());
        assertTrue(run("/base abandon").contains("You abandoned your base."));
    }

    @Test
    void ileListsTheDeedsOfTheIslandUnderfoot() {
        // At spawn no island is known; the next teleport puts the player on Drum Island.
        assertTrue(run("/ile").contains("You are not on a known island."));
        run("/rtl tp drum");
        String deeds = run("/island");
        // A fresh world shows every Drum deed unchecked and the islanders' help at 0/2.
        assertTrue(deeds.startsWith("Deeds at Drum Island\n  ✘ Visit the island's monument\n  ✘ Help the islanders (0/2)"), deeds);
        assertTrue(deeds.contains("✘ Defeat the captain who threatens the island"), deeds);
        assertTrue(deeds.contains("The Tale of Drum Island - step 1/3"), deeds);
        assertEquals(deeds, run("/ile"));
    }

    @Test
    void chantierShowsTheTownWorksAndHelpNeedsAProject() {
        assertTrue(run("/works").contains("You are not in a town."));
        run("/rtl tp drum");
        String works = run("/chantier");
        assertTrue(works.startsWith("Works at Drum Island\nNothing is damaged."), works);
        // "aider" needs a work in progress, and Drum has none while nothing is damaged.
        assertTrue(run("/chantier aider").contains("Drum Island has no work in progress."), said());
        assertEquals(works, run("/works"));
    }
}
