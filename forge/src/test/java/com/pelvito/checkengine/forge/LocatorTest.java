/*
 * Checks that a switch-off left pending in checkengine/switch-off-pending.txt is carried out while
 * the Game is built. The named jar must end up with a .disabled suffix, and ModList must not
 * report gearworks as loaded.
 */
package com.pelvito.checkengine.forge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The early locator, started by Forge before it lists the mods. */
class LocatorTest {
    @TempDir
    Path dir;

    @Test
    void aSwitchOffTheLastSessionLeftIsMadeBeforeTheModsAreListed() throws IOException {
        Game.mod(dir, "gearworks-1.4.2.jar", "gearworks", "1.4.2");
        Files.createDirectories(dir.resolve("checkengine"));
        Files.writeString(dir.resolve("checkengine/switch-off-pending.txt"), "gearworks-1.4.2.jar\n");
        // The instance isn't kept; only building it matters here.
        new Game(dir);

        assertTrue(Files.exists(dir.resolve("mods/gearworks-1.4.2.jar.disabled")));
        assertFalse(ModList.get().isLoaded("gearworks"));
    }
}
