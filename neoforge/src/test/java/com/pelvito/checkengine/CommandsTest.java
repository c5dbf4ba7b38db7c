/*
 * Runs one hosted launch through Host in which a Create jar needs a missing flywheel, and two of
 * its recipes make different things from a single shaft. It then checks the scan report, the chat
 * replies, the report reopened from the chat link, and the help zip that export builds with the
 * log. The typed lines run in order within that single launch, so the chat link is clicked only
 * after the scan has written its report.
 */
package com.pelvito.checkengine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/** /checkengine and /cereport, typed on a game the player hosts. */
class CommandsTest {

    /**
     * JUnit gives each test a fresh folder, so mods, logs and reports from one test never reach
     * another.
     */
    @TempDir
    Path game;

    @Test
    void scanWritesTheReportAndOpensItAndExportMakesTheHelpFile() throws Exception {
        // Two of Create's recipes make different things from the same shaft.
        Host.files(Host.jar(game, "create-0.5.1.jar", "create:Create:0.5.1:flywheel"),
                "assets/create/models/item/shaft.json", "{}", "assets/create/models/item/cogwheel.json", "{}",
                "assets/create/models/item/gearbox.json", "{}",
                "data/create/recipe/cogwheel.json", recipe("cogwheel"), "data/create/recipe/gearbox.json", recipe("gearbox"));
        // The log file gives export a latest.log to pack; the zip check at the end needs it to
        // exist.
        Files.createDirectories(game.resolve("logs"));
        Files.writeString(game.resolve("logs/latest.log"), "[10:00:00] [main/INFO]: Couldn't place player in world\n");
        // Done closes the report that opened at once after the scan, so /cereport has to reopen it
        // from chat.
        String out = Host.run(game, "click Continue", "command /checkengine scan", "click Done", "chat /cereport",
                "command /checkengine export");
        String report = Files.readString(game.resolve("checkengine/scan-report.txt"));
        // Cogwheel and gearbox both take one shaft, which the report must count as one clash next
        // to the missing flywheel.
        assertTrue(report.contains("flywheel") && report.contains("1 recipe clash"), report);
        assertTrue(out.contains("[chat] Check Engine: scan written to checkengine/scan-report.txt. [Show the report]"), out);
        // Opened at once on a hosted game, then again from the chat link.
        String afterChat = out.substring(out.indexOf("> chat /cereport"));
        // Cutting at the typed /cereport leaves the first, automatic opening out, so this proves
        // the link alone reopens the report.
        assertTrue(afterChat.contains("(clicks the /cereport link in chat)") && afterChat.contains("SCAN REPORT"), out);
        assertTrue(afterChat.contains("Missing mod: flywheel (needed by Create)"), out);
        assertTrue(out.contains("[chat] Check Engine: made checkengine/checkengine-help.zip, with the log."), out);
        try (ZipFile zip = new ZipFile(game.resolve("checkengine/checkengine-help.zip").toFile())) {
            // The log sits at the zip's top level under its bare name, not under logs/.
            assertNotNull(zip.getEntry("latest.log"));
        }
    }

    /** A recipe of Create that makes this from a shaft. */
    private static String recipe(String makes) {
        // A shapeless recipe with a single shaft ingredient; only the result id differs between
        // calls.
        return "{\"type\": \"crafting_shapeless\", \"ingredients\": [{\"item\": \"create:shaft\"}], \"result\": {\"id\": \"create:"
                + makes + "\"}}";
    }
}
