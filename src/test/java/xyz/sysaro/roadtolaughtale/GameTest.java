package xyz.sysaro.roadtolaughtale;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInstance;

/** Boots the mod on the stand-in host once per test class, as the start does, and keeps what the player is told. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class GameTest {
    protected Host host;
    /**
     * The host's output callback appends here, so every add, clear and read locks this same list.
     */
    protected final List<String> out = new ArrayList<>();

    /**
     * PER_CLASS lets this non-static method run once for the whole class, so each test class boots
     * one world that its tests share.
     */
    @BeforeAll
    void boot() throws Exception {
        // A fresh temporary directory per class, so no world state carries over between test
        // classes.
        host = Host.boot(Files.createTempDirectory("rtl-world"), line -> { synchronized (out) { out.add(line); } });
    }

    @AfterAll
    void stop() {
        host.stop();
    }

    @BeforeEach
    protected void clearOutput() {
        synchronized (out) { out.clear(); }
    }

    protected ServerPlayer player() { return host.player(); }

    protected ServerLevel level() { return host.player().m_284548_(); }

    /** Runs a command as the player and returns all the player was told while it ran. */
    protected String run(String command) {
        // Cleared first so the result holds only the lines this command produced.
        clearOutput();
        host.run(command);
        return said();
    }

    /** Everything the player was told since the last clear, one line each. */
    protected String said() {
        synchronized (out) { return String.join("\n", out); }
    }
}
