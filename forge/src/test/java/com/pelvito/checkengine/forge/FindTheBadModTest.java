package com.pelvito.checkengine.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvito.checkengine.core.strip.StripMine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.client.gui.LoadingErrorScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Find the bad mod, started from Crash Doctor, and Forge's warning box while it runs. */
class FindTheBadModTest {
    @TempDir
    Path dir;

    @Test
    void startWritesTheSearchAndStopsTheGame() throws Exception {
        Game.mod(dir, "gearworks-1.4.2.jar", "gearworks", "1.4.2");
        Game.mod(dir, "rustbelt-2.3.0.jar", "rustbelt", "2.3.0");
        Game.mod(dir, "skyhooks-0.9.1.jar", "skyhooks", "0.9.1");
        Game.crash(dir, "gearworks-1.4.2.jar", "gearworks:crank_bot");
        Game game = new Game(dir);

        game.click("Find the bad mod");
        assertTrue(game.shown().contains("FIND THE BAD MOD"), game.shown());
        game.click("Start");

        assertNotNull(StripMine.running(game.ce));
        assertFalse(game.mc.isRunning());
        // The first round's mods are switched off as this game closes.
        assertTrue(Files.readString(game.ce.resolve("strip-mine.properties")).contains("to_disable=gearworks-1.4.2.jar"));

        // While it runs, a box with load errors stays; a warnings-only box is closed for the player.
        LoadingErrorScreen errors = new LoadingErrorScreen(List.of("skyhooks failed"), List.of());
        game.mc.m_91152_(errors);
        game.settle();
        assertEquals(errors, game.mc.f_91080_);
        game.mc.m_91152_(new LoadingErrorScreen(List.of(), List.of("cloudlib is missing")));
        game.settle();
        // Past it, the title screen shows the round's page.
        assertTrue(game.shown().contains("FIND THE BAD MOD: PLAY AS BEFORE"), game.shown());
    }
}
