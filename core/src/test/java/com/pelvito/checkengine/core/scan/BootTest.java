/*
 * Tests Boot.start, which scans the modpack off the calling thread; get waits for the Report and
 * ready afterwards returns that same report. The tests check the boot report written to the
 * checkengine folder, how Quiet hides a memory warning until the shortfall grows by a gigabyte,
 * and that after launchSucceeded a scan still counts the session's own log spam.
 */
package com.pelvito.checkengine.core.scan;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class BootTest {

    @TempDir
    Path game;

    @Test
    void startScansOffThreadAndWritesTheBootReport() throws IOException {
        Path mods = Files.createDirectories(game.resolve("mods"));
        // needy requires zeta, which no jar provides, so the finding key is CE-01 with the missing
        // id.
        PackScanTest.neo(mods.resolve("needy.jar"), "needy", "1.0", "zeta required");

        Boot boot = Boot.start(game, PackScanTest.NEO);
        Report r = boot.get();
        assertSame(r, boot.ready());
        assertEquals(game.resolve("checkengine"), boot.outputFolder());
        assertEquals("CE-01:zeta", r.findings().get(0).key());
        // One missing dependency makes the report's first line read 1 problem, 0 warnings.
        assertTrue(Files.readString(boot.reportFile()).startsWith("1 problem, 0 warnings\n"));
        // Nothing was removed and nothing crashed.
        assertTrue(boot.worldsUsingRemovedMods().isEmpty());
        assertNull(boot.crashToShow());
        // With no modules setting written, the MECHANIC part is on.
        assertTrue(boot.on(Modules.Part.MECHANIC));
    }

    @Test
    void aHiddenMemoryWarningShowsAgainOnceItIsAGigabyteShorter() throws IOException {
        Files.createDirectories(game.resolve("mods"));
        Path pack = Files.createDirectories(game.resolve("config")).resolve(PackInfo.FILE);
        Files.writeString(pack, "recommended_ram=64G\n");
        Path ce = game.resolve("checkengine");
        Finding low = Boot.start(game, PackScanTest.NEO).get().findings().get(0);
        // 64G is 65536 MB; the shortfall is that minus the JVM's maximum heap in MB (maxMemory /
        // 1048576), so a 4096 MB heap gives 61440.
        assertEquals(List.of("CE-08", 65536 - Runtime.getRuntime().maxMemory() / 1048576),
                List.of(low.key(), low.shortfallMb()));
        Quiet.gotIt(ce, List.of(low));
        // A rescan with the same shortfall stays hidden.
        assertEquals(List.of(), Quiet.toShow(ce, Boot.start(game, PackScanTest.NEO).get().findings()));
        // 65G raises the shortfall by exactly 1024 MB, one gigabyte, so the warning shows again.
        Files.writeString(pack, "recommended_ram=65G\n");
        assertEquals(1, Quiet.toShow(ce, Boot.start(game, PackScanTest.NEO).get().findings()).size());
    }

    @Test
    void aScanDuringTheSessionStillFindsTheNoiseOfItsOwnLog() throws Exception {
        Files.createDirectories(game.resolve("mods"));
        StringBuilder log = new StringBuilder();
        // Sixty identical warning lines from one mod, enough for the scan to call the log spam.
        for (int i = 0; i < 60; i++) log.append("[12:00:00] [Render thread/WARN] [noisy/]: Missing model from mod noisy\n");
        Files.writeString(Files.createDirectories(game.resolve("logs")).resolve("latest.log"), log);

        Boot boot = Boot.start(game, PackScanTest.NEO);
        boot.launchSucceeded();
        // The copies of this launch are kept in the background; the cost report is written last.
        for (int i = 0; i < 500 && !Files.exists(boot.outputFolder().resolve(CostClock.FILE)); i++) Thread.sleep(10);
        assertTrue(Files.exists(GoodLaunch.pending(boot.outputFolder()).resolve(PackSnapshot.FILE)));
        // What /checkengine scan runs: this session's log isn't yet what is normal for the modpack.
        assertTrue(PackScan.scan(game, PackScanTest.NEO).findings().stream().anyMatch(f -> f.code().equals("log-spam")));
    }
}
