/*
 * Saves a snapshot of a two-mod pack, then changes it by one update, one downgrade and one new
 * mod, and adds a save named Base. It walks the screens that follow: the update notice, then the
 * went-back notice naming that world, then the title screen.
 */
package com.pelvito.checkengine.forge;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvito.checkengine.core.scan.JarReader;
import com.pelvito.checkengine.core.scan.PackSnapshot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The first title screen after mods changed since the last launch that worked. */
class PackChangedTest {
    @TempDir
    Path dir;

    @Test
    void theUpdateIsToldThenTheModsThatWentBackWithTheWorlds() throws Exception {
        Game.mod(dir, "gearworks.jar", "gearworks", "1.4.2");
        Game.mod(dir, "skyhooks.jar", "skyhooks", "0.9.1");
        // Records gearworks 1.4.2 and skyhooks 0.9.1 as the earlier pack, read from the jars as
        // first written and saved in checkengine/ under PackSnapshot.FILE.
        PackSnapshot.of(List.of(JarReader.read(dir.resolve("mods/gearworks.jar")),
                JarReader.read(dir.resolve("mods/skyhooks.jar"))), null).save(dir.resolve("checkengine"), PackSnapshot.FILE);
        // The same file names are written again: gearworks moves up to 1.5.0 and skyhooks back to
        // 0.9.0.
        Game.mod(dir, "gearworks.jar", "gearworks", "1.5.0");
        Game.mod(dir, "skyhooks.jar", "skyhooks", "0.9.0");
        // Fewer than three changes aren't told to players.
        Game.mod(dir, "rustbelt.jar", "rustbelt", "2.3.0");
        // An empty level.dat makes saves/Base a world, which the went-back screen is expected to
        // name.
        Files.createDirectories(dir.resolve("saves/Base"));
        Files.writeString(dir.resolve("saves/Base/level.dat"), "");
        Game game = new Game(dir);

        assertTrue(game.shown().contains("THE MODPACK WAS UPDATED"), game.shown());
        game.click("Continue");
        assertTrue(game.shown().contains("MODS WENT BACK A VERSION") && game.shown().contains("Base"), game.shown());
        game.click("Continue");
        assertInstanceOf(TitleScreen.class, game.mc.f_91080_);
    }
}
