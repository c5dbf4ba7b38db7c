package com.pelvito.checkengine.core.scan;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class BootTest {

    @TempDir
    Path game;

    @Test
    void startScansOffThreadAndWritesTheBootReport() throws IOException {
        Path mods = Files.createDirectories(game.resolve("mods"));
        PackScanTest.neo(mods.resolve("needy.jar"), "needy", "1.0", "zeta required");

        Boot boot = Boot.start(game, PackScanTest.NEO);
        Report r = boot.get();
        assertSame(r, boot.ready());
        assertEquals(game.resolve("checkengine"), boot.outputFolder());
        assertEquals("CE-01:zeta", r.findings().get(0).key());
        assertTrue(Files.readString(boot.reportFile()).startsWith("1 problem, 0 warnings\n"));
        // Nothing was removed and nothing crashed.
        assertTrue(boot.worldsUsingRemovedMods().isEmpty());
        assertNull(boot.crashToShow());
        assertTrue(boot.on(Modules.Part.MECHANIC));
    }
}
