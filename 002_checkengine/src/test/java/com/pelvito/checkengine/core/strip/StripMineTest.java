package com.pelvito.checkengine.core.strip;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class StripMineTest {

    @TempDir
    Path game;

    @Test
    void removePendingCancelsQueuedSwitchOffs() throws IOException {
        Path mods = Files.createDirectories(game.resolve("mods"));
        Path file = game.resolve("checkengine").resolve(StripMine.PENDING_FILE);
        Files.createDirectories(file.getParent());
        Files.write(file, List.of("a.jar", "b.jar", "c.jar"));

        StripMine.removePending(mods, List.of("b.jar", "x.jar"));
        assertEquals(List.of("a.jar", "c.jar"), Files.readAllLines(file));
        // The last names gone, the queue file goes too, and applyPending has nothing to do.
        StripMine.removePending(mods, List.of("a.jar", "c.jar"));
        assertFalse(Files.exists(file));
        assertEquals(List.of(), StripMine.applyPending(mods));
        // Nothing queued: nothing happens.
        assertDoesNotThrow(() -> StripMine.removePending(mods, List.of("a.jar")));
    }
}
