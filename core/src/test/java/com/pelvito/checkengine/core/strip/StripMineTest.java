package com.pelvito.checkengine.core.strip;

import com.pelvito.checkengine.core.crash.CrashDoctor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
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

    @Test
    void theSameCrashWithANameOutsideAsciiIsStillTheSameCrash() throws IOException {
        Path mods = Files.createDirectories(game.resolve("mods"));
        for (String jar : List.of("a.jar", "b.jar", "c.jar", "d.jar")) Files.writeString(mods.resolve(jar), "");
        String report = "Description: Unexpected error\n\njava.lang.IllegalStateException: boom\n"
                + "\tat TRANSFORMER/cafe@1.0/com.cafe.Cafe.tick(Cafe.java:5)\n"
                + "Suspected Mods: Caf\u00e9 (cafe), Version: 1.0\n";
        Path crash = Files.writeString(Files.createDirectories(game.resolve("crash-reports")).resolve("crash-1.txt"), report);
        // The search starts from the title the crash screen shows.
        Path ce = game.resolve("checkengine");
        StripMine.start(mods, ce, CrashDoctor.latest(game).main().title(), false, true);
        Files.setLastModifiedTime(crash, FileTime.fromMillis(System.currentTimeMillis() + 1000));
        // Crashing again the same way judges the round; it isn't run again as a different crash.
        assertEquals(0, StripMine.advance(game, mods, ce, null).retries());
    }
}
