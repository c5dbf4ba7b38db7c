/*
 * Writes pit_crew=false to config/checkengine-pack.properties before building the game, then runs
 * /checkengine scan. The test checks that no scan-report.txt appears in the game's checkengine
 * folder and that the first chat line says the scan was switched off.
 */
package com.pelvito.checkengine.forge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A pack that switches pit_crew off takes /checkengine scan away, as its settings file says. */
class PitCrewOffTest {
    @TempDir
    Path dir;

    @Test
    void scanIsRefusedAndWritesNothing() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/checkengine-pack.properties"), "pit_crew=false\n");
        Game game = new Game(dir);

        game.command("/checkengine scan");

        assertFalse(Files.exists(game.ce.resolve("scan-report.txt")));
        assertTrue(game.chat.get(0).contains("switched /checkengine scan off"), game.chat.toString());
    }
}
