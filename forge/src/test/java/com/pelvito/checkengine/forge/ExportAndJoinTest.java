/*
 * Sets up one shared game for both tests, whose log already records a failed join. The two slash
 * commands then read that state: export packs the log into the help bundle and reports it in chat,
 * and join opens a screen naming the mod from the log's stack trace. The two tests need no order
 * between them.
 */
package com.pelvito.checkengine.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvito.checkengine.core.scan.HelpBundle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /checkengine export and join, after a session whose log has a failed join. */
class ExportAndJoinTest {
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        Game.mod(dir, "homes-2.0.jar", "homes", "2.0");
        Files.createDirectories(dir.resolve("logs"));
        // The homes jar in the stack frame ties the error to the homes mod, and the
        // lost-connection line after it is the failed join.
        Files.writeString(dir.resolve("logs/latest.log"), """
                [10:14:00] [Server thread/ERROR]: Couldn't place player in world
                java.lang.IllegalStateException: bad home data
                \tat com.example.homes.Homes.load(Homes.java:10) ~[homes-2.0.jar%23101!/:2.0]
                [10:14:01] [Server thread/INFO]: Dev lost connection: Invalid player data
                """);
        game = new Game(dir);
    }

    @Test
    void exportMakesTheFileWithTheLog() throws Exception {
        game.command("/checkengine export");
        try (ZipFile zip = new ZipFile(game.ce.resolve(HelpBundle.FILE).toFile())) {
            assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("latest.log")));
        }
        // Only the last chat line is checked, so the export reply must be the newest message.
        assertTrue(game.chat.get(game.chat.size() - 1).contains("made checkengine/" + HelpBundle.FILE), game.chat.toString());
    }

    @Test
    void joinOpensTheJoinScreenWithTheFailureFromTheLog() {
        game.command("/checkengine join");
        assertTrue(game.shown().contains("homes broke the join"), game.shown());
    }
}
