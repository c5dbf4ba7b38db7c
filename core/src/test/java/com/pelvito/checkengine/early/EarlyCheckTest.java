/*
 * Tests EarlyCheck against a temporary game folder that JUnit makes fresh for each test. One test
 * writes a mods jar and a pending switch-off list naming it, runs the early check, then expects
 * the jar renamed with a .disabled suffix. The other saves pack snapshots for several Minecraft
 * versions and reads back the Java version expected, where 0 means no warning.
 */
package com.pelvito.checkengine.early;

import com.pelvito.checkengine.core.model.Side;
import com.pelvito.checkengine.core.scan.PackSnapshot;
import com.pelvito.checkengine.core.scan.ScanOptions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class EarlyCheckTest {

    @TempDir
    Path game;

    @Test
    void runFinishesTheSwitchOffsTheLastSessionLeft() throws IOException {
        Path mods = Files.createDirectories(game.resolve("mods"));
        Files.writeString(mods.resolve("held.jar"), "");
        Files.createDirectories(game.resolve("checkengine"));
        Files.writeString(game.resolve("checkengine/switch-off-pending.txt"), "held.jar\n");
        // Headless, the setup check's window stays shut and the game goes on loading.
        EarlyCheck.run(game);
        assertTrue(Files.exists(mods.resolve("held.jar.disabled")));
    }

    @Test
    void theExpectedJavaComesFromTheMinecraftOfTheLastGoodLaunch() throws IOException {
        Path ce = game.resolve("checkengine");
        // Before any launch worked there is no Java warning.
        assertEquals(0, EarlyCheck.expectedJava(ce));
        // Each pair holds a Minecraft version and the expected Java; the older version and the
        // snapshot-style name both give 0.
        String[][] cases = { { "1.20.1", "17" }, { "1.20.5", "21" }, { "1.21.1", "21" }, { "26.1", "25" },
                { "1.16.5", "0" }, { "24w14a", "0" } };
        for (String[] c : cases) {
            PackSnapshot.of(List.of(), new ScanOptions(Side.CLIENT, c[0], "1", Set.of())).save(ce, PackSnapshot.FILE);
            // The version is the failure message, so a failing case names itself.
            assertEquals(Integer.parseInt(c[1]), EarlyCheck.expectedJava(ce), c[0]);
        }
    }
}
