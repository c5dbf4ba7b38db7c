package com.pelvito.checkengine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/** /checkengine and /cereport, typed on a game the player hosts. */
class CommandsTest {

    @TempDir
    Path game;

    @Test
    void scanWritesTheReportAndOpensItAndExportMakesTheHelpFile() throws Exception {
        Host.jar(game, "create-0.5.1.jar", "create:Create:0.5.1:flywheel");
        Files.createDirectories(game.resolve("logs"));
        Files.writeString(game.resolve("logs/latest.log"), "[10:00:00] [main/INFO]: Couldn't place player in world\n");
        String out = Host.run(game, "click Continue", "command /checkengine scan", "click Done", "chat /cereport",
                "command /checkengine export");
        assertTrue(Files.readString(game.resolve("checkengine/scan-report.txt")).contains("flywheel"));
        assertTrue(out.contains("[chat] Check Engine: scan written to checkengine/scan-report.txt. [Show the report]"), out);
        // Opened at once on a hosted game, then again from the chat link.
        String afterChat = out.substring(out.indexOf("> chat /cereport"));
        assertTrue(afterChat.contains("(clicks the /cereport link in chat)") && afterChat.contains("SCAN REPORT"), out);
        assertTrue(afterChat.contains("Missing mod: flywheel (needed by Create)"), out);
        assertTrue(out.contains("[chat] Check Engine: made checkengine/checkengine-help.zip, with the log."), out);
        try (ZipFile zip = new ZipFile(game.resolve("checkengine/checkengine-help.zip").toFile())) {
            assertNotNull(zip.getEntry("latest.log"));
        }
    }
}
