package com.pelvito.checkengine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Find the bad mod: a search over launches, each with half the suspects off. */
class MisfireTest {

    @TempDir
    Path game;

    /** Starts a search from the crash screen; the game quits and the first round is set up. */
    private String start() throws Exception {
        Host.crashedAfterAddingCreate(game);
        return Host.run(game, "click Find the bad mod", "click Start");
    }

    @Test
    void aSearchStartsFromTheCrashScreenAndSkipsTheLoadersWarnings() throws Exception {
        String out = start();
        assertTrue(out.contains("== CardScreen \"FIND THE BAD MOD\"") && out.endsWith("> click Start\n[game] closing\n"), out);
        assertTrue(Files.exists(game.resolve("mods/create-0.5.1.jar.disabled")));
        out = Host.run(game, "--loading-warning jei has a warning");
        // During a search, the loader's warnings-only box is passed by.
        assertTrue(out.startsWith("== CardScreen \"FIND THE BAD MOD: PLAY AS BEFORE\"", out.indexOf("==")), out);
    }

    @Test
    void stoppingTheSearchPutsEverythingBack() throws Exception {
        start();
        String out = Host.run(game, "click Stop the search", "click Stop the search", "click Continue");
        assertTrue(out.contains("== CardScreen \"STOP THE SEARCH?\"") && out.contains("SEARCH STOPPED"), out);
        assertTrue(Files.exists(game.resolve("mods/create-0.5.1.jar")));
    }

    @Test
    void theSearchEndsOnTheModAndSwitchesItOff() throws Exception {
        start();
        Host.run(game, "click It didn't crash");
        String out = Host.run(game, "click Switch it off");
        assertTrue(out.contains("FOUND THE BAD MOD") && out.contains("create-0.5.1.jar"), out);
        assertTrue(out.endsWith("[game] closing\n"), out);
        assertTrue(Files.exists(game.resolve("mods/create-0.5.1.jar.disabled")));
    }
}
