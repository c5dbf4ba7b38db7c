/*
 * Covers two ways a server turns the player away, both raised by typed lines inside one launch.
 * The test-only /refuse command opens the loader's mod-mismatch screen, which the mod replaces
 * with its own explanation and a fix that switches mods off. A disconnect line feeds a kick reason
 * that the mod explains, and that /checkengine join shows again later. The assertions cut the
 * output at the echoed typed lines to see what each step showed.
 */
package com.pelvito.checkengine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** A server turning the player away, and what the mod makes of it. */
class JoinTest {

    @TempDir
    Path game;

    @Test
    void aModMismatchIsExplainedAndFixed() throws Exception {
        // These are the local mods /refuse reports: jei, which the server lacks, and Create at
        // 0.5.1 against the server's 6.0.0.
        Host.jar(game, "jei-19.0.0.jar", "jei:Just Enough Items:19.0.0");
        Host.jar(game, "create-0.5.1.jar", "create:Create:0.5.1");
        // The second /refuse comes after Back to, and wait gives the off-thread fix time to finish
        // before More is clicked.
        String out = Host.run(game, "chat /refuse", "click Details", "click Back to", "chat /refuse",
                "click Fix my mods", "wait MODS FIXED", "click More");
        assertTrue(out.contains("== JoinMismatchScreen \"CAN'T JOIN: YOUR MODS DON'T MATCH\""), out);
        assertTrue(out.contains("The server doesn't have Just Enough Items") && out.contains("2 differences with the server"), out);
        assertTrue(out.contains("Create: the server has version 6.0.0"), out);
        // Details shows the loader's own screen, which is not replaced again.
        assertTrue(out.substring(out.indexOf("> click Details")).startsWith("> click Details\n== ModMismatchDisconnectedScreen"), out);
        String fixed = out.substring(out.indexOf("== DashScreen \"MODS FIXED\""));
        assertTrue(fixed.contains("Switched off Just Enough Items"), out);
        // The buttons that don't fit wait in the drawer.
        assertTrue(fixed.substring(fixed.indexOf("> click More")).contains("[Open mod pages]"), out);
        // jei is the mod the server lacks, so the fix renames its jar to .disabled.
        assertTrue(Files.exists(game.resolve("mods/jei-19.0.0.jar.disabled")));
    }

    @Test
    void aKickForPlayerDataIsExplainedAndJoinAsksForTheSamePage() throws Exception {
        String out = Host.run(game, "disconnect Invalid player data", "click Continue", "command /checkengine join");
        // The span from the disconnect up to Continue is what the kick alone showed.
        String kick = out.substring(out.indexOf("> disconnect"), out.indexOf("> click Continue"));
        assertTrue(kick.contains("THE SERVER COULDN'T LOAD YOU"), out);
        String back = out.substring(out.indexOf("> click Continue"), out.indexOf("> command"));
        // Continue moves on to the game's own disconnected screen, not the mod's.
        assertTrue(back.contains("== DisconnectedScreen"), out);
        assertTrue(out.substring(out.indexOf("> command")).contains("THE SERVER COULDN'T LOAD YOU"), out);
    }
}
