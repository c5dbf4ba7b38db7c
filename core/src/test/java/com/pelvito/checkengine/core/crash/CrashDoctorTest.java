/*
 * Tests how CrashDoctor picks the newest crash file in a temporary game folder, explains it
 * through the crash translator and measures it against saved pack snapshots that mark launches. A
 * snapshot written straight into the checkengine folder stands for a launch that worked, and one
 * written into GoodLaunch.pending stands for a launch that reached the title screen. The
 * modification times that crash sets decide which crash is newest and whether it came after those
 * launches. A two-day-old crash with no snapshot anywhere reads as coming from before the install
 * and is compared against an empty report.
 */
package com.pelvito.checkengine.core.crash;

import com.pelvito.checkengine.core.scan.GoodLaunch;
import com.pelvito.checkengine.core.scan.PackSnapshot;
import com.pelvito.checkengine.core.scan.Report;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class CrashDoctorTest {

    @TempDir
    Path game;

    /**
     * One hour in milliseconds, the unit of FileTime.fromMillis and System.currentTimeMillis, so
     * offsets such as now - 3 * HOUR put files and launches on one clock.
     */
    static final long HOUR = 3_600_000;

    /**
     * Writes the text under the game folder, creating parent folders, then backdates the file to
     * at, so each test controls which crash counts as newest.
     */
    Path crash(String name, String text, long at) throws IOException {
        Path f = game.resolve(name);
        Files.createDirectories(f.getParent());
        Files.writeString(f, text);
        Files.setLastModifiedTime(f, FileTime.fromMillis(at));
        return f;
    }

    /**
     * Saves an empty snapshot (no mods, null second argument) stamped with startedAt; the folder
     * it goes into decides whether it counts as a launch that worked or a pending one.
     */
    static void launch(Path folder, String file, long startedAt) throws IOException {
        PackSnapshot.of(List.of(), null).save(folder, file, startedAt);
    }

    @Test
    void theNewestCrashIsExplainedAgainstTheLastGoodLaunch() throws IOException {
        long now = System.currentTimeMillis();
        Path ce = game.resolve("checkengine");
        // Timeline: the launch that worked was 3 hours ago, the old crash 5 hours ago and the new
        // crash 2 hours ago, so only the new crash follows that launch.
        launch(ce, PackSnapshot.FILE, now - 3 * HOUR);
        crash("crash-reports/crash-old.txt", "Description: Unexpected error\n\njava.lang.IllegalStateException: old\n", now - 5 * HOUR);
        Path newest = crash("crash-reports/crash-new-client.txt", CrashTranslatorTest.TICKING, now - 2 * HOUR);

        CrashDoctor.LastCrash last = CrashDoctor.latest(game);
        assertEquals(newest, last.file());
        assertEquals("Frost golem (frostmod) keeps crashing the world", last.main().title());
        assertTrue(last.main().fix().startsWith("If there's a newer version of frostmod, update it."), last.main().fix());
        // The doctor carries over the SURE confidence and the frostmod suspect that
        // CrashTranslatorTest gets from TICKING.
        assertTrue(last.sure());
        assertEquals("frostmod", last.headline());
        assertEquals("frostmod", last.culprit());
        // A snapshot from 3 hours ago predates the 2-hour-old crash, so this crash is not from
        // before the install.
        assertFalse(last.beforeInstall());
        assertTrue(CrashDoctor.crashedSinceItWorked(game, ce));
        assertFalse(CrashDoctor.startedFineSince(ce, last));

        // A launch that reached the title after the crash: it has started fine since.
        launch(GoodLaunch.pending(ce), PackSnapshot.FILE, now - HOUR);
        // The pending launch at 1 hour ago is later than the crash at 2 hours ago; with no crash
        // at all the answer is false.
        assertTrue(CrashDoctor.startedFineSince(ce, last));
        assertFalse(CrashDoctor.startedFineSince(ce, null));
        // A launch that worked at 1 hour ago now follows the crash, so crashedSinceItWorked turns
        // false.
        launch(ce, PackSnapshot.FILE, now - HOUR);
        assertFalse(CrashDoctor.crashedSinceItWorked(game, ce));
    }

    @Test
    void aCrashFromBeforeTheInstallIsAccountedForByItsModsRemoval() throws IOException {
        // No snapshot exists in this test and the crash is 48 hours old.
        crash("crash-reports/crash-client.txt", CrashTranslatorTest.TICKING, System.currentTimeMillis() - 48 * HOUR);
        CrashDoctor.LastCrash last = CrashDoctor.latest(game);
        assertTrue(last.beforeInstall());
        // With no launch snapshot there is nothing to compare, so changes stays null.
        assertNull(last.changes());

        // An empty report lists no mods, so frostmod, the headline mod, counts as gone.
        Report empty = new Report(List.of(), null, null, List.of());
        assertTrue(last.headlineGone(empty));
        // The toast's second line uses the display name Frost Mod from TICKING's mod list row, not
        // the id frostmod.
        String[] toast = last.sinceToast(last.since(empty));
        assertEquals("The last crash was in Frost Mod, which is gone from the modpack now", toast[1]);
    }

    @Test
    void aLinkageErrorNamesTheModTheMissingCodeBelongsTo() throws IOException {
        Files.createDirectories(game.resolve("mods"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(game.resolve("mods/otherlib-2.0.jar")))) {
            zip.putNextEntry(new ZipEntry("META-INF/mods.toml"));
            zip.write("modLoader=\"javafml\"\n[[mods]]\nmodId=\"otherlib\"\nversion=\"2.0\"\n".getBytes());
            zip.putNextEntry(new ZipEntry("com/other/lib/Api.class"));
            zip.write(new byte[]{1});
        }
        crash("hs_err_pid1.log", "not a fatal error log", System.currentTimeMillis() - 2 * HOUR);
        crash("crash-reports/crash-linkage.txt", """
                Description: Initializing game

                java.lang.NoSuchMethodError: 'void com.other.lib.Api.doIt()'
                \tat TRANSFORMER/addon@1.0/com.addon.Addon.init(Addon.java:12)
                \tat TRANSFORMER/minecraft@1.20.1/net.minecraft.client.Minecraft.<init>(Minecraft.java:400)
                """, System.currentTimeMillis() - HOUR);

        assertEquals(2, CrashDoctor.crashFiles(game).size());
        CrashDoctor.LastCrash last = CrashDoctor.latest(game);
        assertEquals("wrong-version", last.main().code());
        assertEquals("addon doesn't match the version of otherlib", last.main().title());
        assertEquals(List.of("addon", "otherlib"), List.copyOf(last.blamed()));
    }
}
