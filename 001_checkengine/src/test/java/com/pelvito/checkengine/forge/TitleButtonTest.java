package com.pelvito.checkengine.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvito.checkengine.ui.FadeButton;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The title screen's own button, and the Mods list's config entry. */
class TitleButtonTest {
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        Game.mod(dir, "gearworks-1.4.2.jar", "gearworks", "1.4.2");
        game = new Game(dir);
    }

    @Test
    void theLampShowsOnceTheMenuHasFadedInAndOpensPitStop() {
        game.mc.m_91152_(null);
        FadeButton button = (FadeButton) game.mc.f_91080_.m_6702_().stream()
                .filter(FadeButton.class::isInstance).findFirst().orElseThrow(() -> new AssertionError(game.shown()));
        String in = game.shown();
        // The title screen fades its widgets in; half way, nothing of the lamp is drawn yet.
        button.m_93650_(0.4f);
        String fading = game.shown();
        assertTrue(fading.length() < in.length(), fading);
        button.m_93650_(1f);

        game.click("Check Engine");
        assertTrue(game.shown().contains("PIT STOP"), game.shown());
    }

    @Test
    void theModsListOpensTheSettings() {
        game.mc.m_91152_(null);
        game.click("Mods");
        game.click("Config: Check Engine");
        assertTrue(game.shown().contains("SETTINGS"), game.shown());
    }
}
