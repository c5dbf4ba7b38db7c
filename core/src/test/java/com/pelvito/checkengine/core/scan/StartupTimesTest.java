package com.pelvito.checkengine.core.scan;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class StartupTimesTest {

    @TempDir
    Path game;

    @Test
    void aSavedStartIsReadBackWithWhereItsTimeWent() throws IOException {
        Path ce = game.resolve("checkengine");
        assertNull(StartupTimes.load(ce));
        StartupTimes.save(ce, new StartupTimes.Data(95_000, 8_200, 3100));
        StartupTimes.Data back = StartupTimes.load(ce);
        assertEquals(new StartupTimes.Data(95_000, 8_200, 3100), back);
        assertEquals("Where the time went: Java and the loader 8.2 s, loading the mods and the game 1 min 27 s.",
                StartupTimes.breakdown(back));
        // Without the loader's part, only the whole is said.
        assertEquals("Started in 340 ms.", StartupTimes.breakdown(new StartupTimes.Data(340, 0, 0)));
        // The toast cuts the one-letter unit off.
        assertEquals("23s", StartupTimes.secs(22_600));
    }

    @Test
    void aBrokenTotalReadsAsNoStart() throws IOException {
        Path ce = game.resolve("checkengine");
        Files.createDirectories(ce);
        Files.writeString(ce.resolve(StartupTimes.FILE), "total_ms=soon\n");
        assertNull(StartupTimes.load(ce));
        Files.writeString(ce.resolve(StartupTimes.FILE), "total_ms=5000\nused_mb=x\n");
        assertEquals(new StartupTimes.Data(5000, 0, 0), StartupTimes.load(ce));
    }

    @Test
    void memoryIsAdvisedFromTheMeasuredStartElseFromTheModCount() throws IOException {
        // 3000 MB in use wants 2 GB more, rounded up to whole GB.
        assertEquals(5120, RamAdvisor.recommendedMb(new RamAdvisor.Facts(3000, 16000, 300)));
        // 2 GB and 20 MB a mod: 100 mods give 4048, so 4096; the guess stops at 12 GB.
        assertEquals(4096, RamAdvisor.recommendedMb(new RamAdvisor.Facts(0, 16000, 100)));
        assertEquals(12288, RamAdvisor.recommendedMb(new RamAdvisor.Facts(0, 0, 1000)));

        // The measurement is the memory the last start saved; switched-off jars don't count as mods.
        Path mods = Files.createDirectories(game.resolve("mods"));
        Files.writeString(mods.resolve("a.jar"), "");
        Files.writeString(mods.resolve("b.jar"), "");
        Files.writeString(mods.resolve("c.jar.disabled"), "");
        StartupTimes.save(game.resolve("checkengine"), new StartupTimes.Data(60_000, 0, 2500));
        RamAdvisor.Facts facts = RamAdvisor.facts(game, mods);
        assertEquals(2500, facts.measuredMb());
        assertEquals(2, facts.modCount());
    }
}
