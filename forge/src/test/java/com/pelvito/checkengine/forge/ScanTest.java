/*
 * Builds a game over one Gearworks jar filled with item models and four one-slot recipes, runs
 * /checkengine scan, and reads the report it writes. The report should count one clash between the
 * two rod recipes, list the spring as needing a tag no mod fills, and say nothing of the axle. The
 * test then follows the report screen to the title screen and reopens the report through the
 * client's cereport command.
 */
package com.pelvito.checkengine.forge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /checkengine scan on a game this client hosts, then /cereport. */
class ScanTest {
    @TempDir
    Path dir;

    @Test
    void scanWritesTheReportWithTheJarsRecipeProblemsAndCereportOpensIt() throws Exception {
        Game.mod(dir, "gearworks-1.4.2.jar", "gearworks", "1.4.2");
        // Gear and cog come from the same rod, no mod fills the tag the spring asks for, the axle is fine.
        Game.files(dir.resolve("mods/gearworks-1.4.2.jar"), "assets/gearworks/models/item/rod.json", "{}",
                "assets/gearworks/models/item/gear.json", "{}", "assets/gearworks/models/item/cog.json", "{}",
                "assets/gearworks/models/item/spring.json", "{}", "assets/gearworks/models/item/axle.json", "{}",
                "data/gearworks/recipes/gear.json", recipe("{\"item\": \"gearworks:rod\"}", "gear"),
                "data/gearworks/recipes/cog.json", recipe("{\"item\": \"gearworks:rod\"}", "cog"),
                "data/gearworks/recipes/spring.json", recipe("{\"tag\": \"forge:ingots/brass\"}", "spring"),
                "data/gearworks/recipes/axle.json", recipe("{\"item\": \"gearworks:gear\"}", "axle"));
        Game game = new Game(dir);

        // Run as a command, so game.chat collects the reply that is checked below.
        game.command("/checkengine scan");

        String report = Files.readString(game.ce.resolve("scan-report.txt"));
        // Gear and cog have the same pattern and the same gearworks:rod key but different results,
        // which makes exactly one clash. The axle's gearworks:gear input is itself made by a
        // recipe, so it goes unreported.
        assertTrue(report.contains("1 recipe clash"), report);
        assertTrue(report.contains("- gearworks:spring (Gearworks): needs #forge:ingots/brass"), report);
        assertFalse(report.contains("gearworks:axle"), report);
        assertTrue(game.chat.get(0).endsWith("[Show the report]"), game.chat.toString());
        assertTrue(game.shown().contains("SCAN REPORT"), game.shown());
        game.click("Done");
        assertInstanceOf(TitleScreen.class, game.mc.f_91080_);
        // Runs cereport through game.client with the player as the source, then settles before the
        // shown text is read.
        game.client.execute("cereport", game.player);
        game.settle();
        assertTrue(game.shown().contains("1 recipe clash"), game.shown());
    }

    /** A one-slot crafting recipe of Gearworks. */
    private static String recipe(String ingredient, String makes) {
        // For example, recipe with an item key of gearworks:rod and makes of "gear" gives a
        // crafting_shaped recipe whose pattern is ["#"], with # keyed to gearworks:rod and the
        // result gearworks:gear.
        return "{\"type\": \"crafting_shaped\", \"pattern\": [\"#\"], \"key\": {\"#\": " + ingredient
                + "}, \"result\": {\"item\": \"gearworks:" + makes + "\"}}";
    }
}
