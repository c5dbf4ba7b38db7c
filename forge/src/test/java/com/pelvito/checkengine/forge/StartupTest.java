package com.pelvito.checkengine.forge;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvito.checkengine.core.scan.StartupTimes;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The first title screen of a folder with a crash report and a mod that misses another. */
class StartupTest {
    @TempDir
    Path dir;

    @Test
    void crashDoctorOpensFirstThenTheWarningsThenTheTitleScreen() throws IOException {
        Game.mod(dir, "gearworks-1.4.2.jar", "gearworks", "1.4.2");
        Game.mod(dir, "skyhooks-0.9.1.jar", "skyhooks", "0.9.1", "cloudlib", "[1.0,)");
        Game.crash(dir, "gearworks-1.4.2.jar", "gearworks:crank_bot");
        Game game = new Game(dir);

        assertTrue(game.shown().startsWith("CrashDoctorScreen\nTHE GAME CRASHED"), game.shown());
        // The title screen was reached, so the start was timed.
        assertNotNull(StartupTimes.load(game.ce));
        game.click("Continue");
        assertTrue(game.shown().contains("Missing mod: cloudlib"), game.shown());
        game.click("Continue");
        assertInstanceOf(TitleScreen.class, game.mc.f_91080_);
    }
}
