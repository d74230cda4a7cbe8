/*
 * Checks that a new player's progress report shows no steles found: 0/4 of one set and 0/8 of the
 * other.
 */
package xyz.sysaro.roadtolaughtale.commands;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import xyz.sysaro.roadtolaughtale.GameTest;

class ProgressCommandTest extends GameTest {
    @Test
    void progressListsStelesOfThePlayer() {
        String said = run("/roadtolaughtale progress");
        assertTrue(said.contains("0/4"), said);
        assertTrue(said.contains("0/8"), said);
    }
}
