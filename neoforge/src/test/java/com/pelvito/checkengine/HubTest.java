package com.pelvito.checkengine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Pit Stop behind the title button, and the settings behind the Mods list. */
class HubTest {

    @TempDir
    Path game;

    @Test
    void theTitleButtonOpensPitStop() throws Exception {
        Host.files(Host.jar(game, "create-0.5.1.jar", "create:Create:0.5.1:flywheel"),
                "assets/create/models/item/cogwheel.json", "{}", "assets/create/blockstates/cogwheel.json", "{}");
        String out = Host.run(game, "click Continue", "click Check Engine", "click Mods", "click Warnings", "click Got it");
        String hub = out.substring(out.indexOf("> click Check Engine"));
        assertTrue(hub.contains("== CardScreen \"PIT STOP\"") && hub.contains("1 problem  1 mod"), out);
        assertTrue(hub.substring(hub.indexOf("> click Mods")).contains("Create  2 <0.1 MB"), out);
        // Got it hides the open warnings and opens Pit Stop again on its Warnings tab.
        String hidden = hub.substring(hub.indexOf("> click Got it"));
        assertTrue(hidden.contains("Missing mod: flywheel (needed by Create)") && hidden.contains("Hidden, since"), out);
    }

    @Test
    void theModsListOpensTheSettings() throws Exception {
        String out = Host.run(game, "click Mods", "click Check Engine", "click Config",
                "click Only problems", "click Open Pit Stop", "click Settings", "click Done");
        String settings = out.substring(out.indexOf("> click Config"));
        assertTrue(settings.contains("== CardScreen \"SETTINGS\"") && settings.contains("[Only problems that stop the game: Off]"), out);
        String flipped = settings.substring(settings.indexOf("> click Only"));
        assertTrue(flipped.contains("[Only problems that stop the game: On]"), out);
        // Opened from Pit Stop, the settings leave out the way back to it.
        String again = flipped.substring(flipped.indexOf("> click Settings"));
        assertFalse(again.substring(0, again.indexOf("  buttons:")).contains("Open Pit Stop"), out);
        assertTrue(again.substring(again.indexOf("> click Done")).contains("PIT STOP"), out);
    }
}
