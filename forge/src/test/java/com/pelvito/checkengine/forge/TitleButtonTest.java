/*
 * Builds one shared game over two mods that carry item models and drives the title screen. One
 * test covers the FadeButton's fade-in, its way to Pit Stop and the counts on its Mods tab. The
 * other covers the Mods list's Config entry opening the settings.
 */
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
        Game.files(dir.resolve("mods/gearworks-1.4.2.jar"), "assets/gearworks/models/item/gear.json", "{}");
        Game.mod(dir, "winches-1.0.jar", "winches", "1.0");
        Game.files(dir.resolve("mods/winches-1.0.jar"), "assets/winches/models/item/winch.json", "{}",
                "assets/winches/models/item/cable.json", "{}", "assets/winches/blockstates/winch.json", "{}");
        game = new Game(dir);
    }

    @Test
    void theLampShowsOnceTheMenuHasFadedInAndOpensPitStopWhoseModsTabCountsBlocksAndItems() {
        // After m_91152_(null), the current screen's children are searched for the first
        // FadeButton; if there is none, the test fails with the shown text.
        game.mc.m_91152_(null);
        FadeButton button = (FadeButton) game.mc.f_91080_.m_6702_().stream()
                .filter(FadeButton.class::isInstance).findFirst().orElseThrow(() -> new AssertionError(game.shown()));
        String in = game.shown();
        // The title screen fades its widgets in; half way, nothing of the lamp is drawn yet.
        button.m_93650_(0.4f);
        String fading = game.shown();
        // Shorter text at 0.4 shows that part of the button dropped out; setting 1 afterwards
        // restores it before the clicks below.
        assertTrue(fading.length() < in.length(), fading);
        button.m_93650_(1f);

        game.click("Check Engine");
        assertTrue(game.shown().contains("PIT STOP"), game.shown());
        // Winches should count 3, from its two item models and one blockstate, and come ahead of
        // Gearworks with its single model; both jars are under 0.1 MB.
        game.click("Mods");
        // Most blocks and items first.
        assertTrue(game.shown().contains("Winches 3 <0.1 MB\nGearworks 1 <0.1 MB"), game.shown());
    }

    @Test
    void theModsListOpensTheSettings() {
        // Each test resets the screen first, since the shared game keeps whatever the other test
        // left open.
        game.mc.m_91152_(null);
        game.click("Mods");
        game.click("Config: Check Engine");
        assertTrue(game.shown().contains("SETTINGS"), game.shown());
    }
}
