/*
 * Checks that two snapshots of a pack compare into a change list and a summary. A snapshot holds
 * the Minecraft version, the loader version and each mod's name, version and file. Snapshots are
 * built in memory from ModJar records, and changesTo yields Minecraft and loader lines first, then
 * updated, added and removed mods. Config changes are recorded through PackJournal and counted
 * back by UpdateNotes. A save and load round trip keeps the mods and versions, and startedAt
 * prefers a saved stamp over the file's modified time.
 */
package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.model.ModInfo;
import com.pelvito.checkengine.core.model.ModJar;
import com.pelvito.checkengine.core.model.Side;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class PackSnapshotTest {

    @TempDir
    Path dir;

    /**
     * Each test jar sits under mods and holds one mod, yet the expected changes name just the
     * file.
     */
    static ModJar jar(String file, String id, String name, String version) {
        return new ModJar(Path.of("mods", file), ModJar.Kind.NEOFORGE,
                List.of(new ModInfo(id, version, name, List.of())), List.of(), null);
    }

    static PackSnapshot snapshot(String mc, String loader, ModJar... jars) {
        // The options carry the Minecraft and loader versions that changesTo compares; null on
        // either side skips that line.
        return PackSnapshot.of(new ArrayList<>(List.of(jars)), new ScanOptions(Side.CLIENT, mc, loader, Set.of()));
    }

    @Test
    void findsWhatChangedBetweenTwoLaunches() {
        PackSnapshot then = snapshot("1.20.1", "47.2.0",
                jar("a-1.0.jar", "a", "Alpha", "1.0"), jar("b-2.0.jar", "b", "Beta", "2.0"),
                jar("c.jar", "c", "Cee", "1.0"), jar("p.jar", "p", "Pee", "${file.jarVersion}"));
        PackSnapshot now = snapshot("1.21.1", "21.1.5",
                jar("a-1.1.jar", "a", "Alpha", "1.1"), jar("b-1.5.jar", "b", "Beta", "1.5"),
                jar("d.jar", "d", "Dee", "3.0"), jar("p.jar", "p", "Pee", "1.0"));

        Changes c = then.changesTo(now);
        assertEquals(then.time(), c.since());
        // b going from 2.0 to 1.5 is the one flagged downgrade. p, whose placeholder becomes 1.0
        // in the same p.jar, is not listed at all.
        assertEquals(List.of(
                new Changes.Change(Changes.Type.UPDATED, "minecraft", "Minecraft", null, "1.20.1", "1.21.1", false),
                // Forge 47 to NeoForge 21 is a move to another loader, not a step back.
                new Changes.Change(Changes.Type.UPDATED, "loader", "NeoForge", null, "47.2.0", "21.1.5", false),
                new Changes.Change(Changes.Type.UPDATED, "a", "Alpha", "a-1.1.jar", "1.0", "1.1", false),
                new Changes.Change(Changes.Type.UPDATED, "b", "Beta", "b-1.5.jar", "2.0", "1.5", true),
                new Changes.Change(Changes.Type.ADDED, "d", "Dee", "d.jar", null, "3.0", false),
                new Changes.Change(Changes.Type.REMOVED, "c", "Cee", "c.jar", "1.0", null, false)), c.changes());
        // One line per change; the flagged downgrade reads "Rolled back", and an arrow joins old
        // and new versions.
        assertEquals("""
                Minecraft 1.20.1 → 1.21.1
                NeoForge 47.2.0 → 21.1.5
                Updated Alpha 1.0 → 1.1
                Rolled back Beta 2.0 → 1.5
                Added Dee 3.0
                Removed Cee 1.0""", c.summary());

        // Without a Minecraft or loader version on one side, only the jars are compared.
        PackSnapshot bare = snapshot(null, null, jar("a-1.0.jar", "a", "Alpha", "1.0"));
        // bare lacks both versions, so only its jars are compared, and the identical jar gives no
        // change.
        assertTrue(snapshot("1.20.1", "47.2.0", jar("a-1.0.jar", "a", "Alpha", "1.0")).changesTo(bare).isEmpty());
    }

    @Test
    void aJarSwappedUnderANewNameIsAChangeEvenWithAPlaceholderVersion() {
        PackSnapshot then = snapshot(null, null, jar("p-old.jar", "p", "Pee", "${file.jarVersion}"),
                jar("q-1.0.jar", "q", "Cue", "1.0"));
        // p goes from a placeholder to 2.0 and q from 1.0 to a placeholder, each under a new file
        // name. Both are updates, and neither counts as a downgrade.
        PackSnapshot now = snapshot(null, null, jar("p-new.jar", "p", "Pee", "2.0"),
                jar("q-dev.jar", "q", "Cue", "${file.jarVersion}"));
        // Go back puts such a jar back; a placeholder never reads as going back a version.
        assertEquals(List.of(
                new Changes.Change(Changes.Type.UPDATED, "q", "Cue", "q-dev.jar", "1.0", "${file.jarVersion}", false),
                new Changes.Change(Changes.Type.UPDATED, "p", "Pee", "p-new.jar", "${file.jarVersion}", "2.0", false)),
                then.changesTo(now).changes());
    }

    @Test
    void configLinesOfTheSummaryReadBackIntoUpdateNotes() throws IOException {
        List<Changes.Change> list = new ArrayList<>();
        // Seven config changes, the first marked added, exceed what the summary lists by name.
        for (int i = 1; i <= 7; i++) {
            list.add(new Changes.Change(Changes.Type.CONFIG, "config/" + i + ".toml", "config/" + i + ".toml",
                    null, null, i == 1 ? "added" : "changed", false));
        }
        // when drops the seconds and puts a space where the T was.
        Changes c = new Changes("2024-05-01T12:30:15", list);
        assertEquals("2024-05-01 12:30", c.when());
        // Five names are listed, the first with its added note, and the other two are folded into
        // "and 2 more".
        assertEquals("Configs: config/1.toml (added), config/2.toml, config/3.toml, config/4.toml, "
                + "config/5.toml, and 2 more", c.summary());
        // configsChangedSince reads all seven back, including the two the summary only counts.
        PackJournal.record(dir, c, true);
        assertEquals(7, UpdateNotes.configsChangedSince(dir, null));
    }

    @Test
    void savesAndLoadsBackWithTheLaunchStamp() throws IOException {
        // A space and non-ASCII letters in a name, and a mod with null name and version, test that
        // the properties round trip keeps both.
        PackSnapshot s = snapshot("1.20.1", "47.2.0", jar("a é.jar", "a", "Ä mod", "1.0"), jar("b.jar", "b", null, null));
        // The third argument is the launch stamp in milliseconds, which startedAt reads back from
        // the file.
        s.save(dir, "pending.properties", 1_700_000_000_123L);
        PackSnapshot back = PackSnapshot.load(dir, "pending.properties");
        assertEquals(s.mods(), back.mods());
        assertEquals(new PackSnapshot.Entry("Ä mod", "1.0", "a é.jar"), back.mods().get("a"));
        assertEquals(List.of(s.time(), "1.20.1", "47.2.0"), List.of(back.time(), back.minecraft(), back.loader()));
        assertTrue(s.changesTo(back).isEmpty());
        assertEquals(1_700_000_000_123L, PackSnapshot.startedAt(dir.resolve("pending.properties")));

        // Without a stamp, the file's modified time stands in.
        s.save(dir, PackSnapshot.FILE);
        // A fixed modified time for a file saved without a stamp, so startedAt can be checked
        // against it.
        Files.setLastModifiedTime(dir.resolve(PackSnapshot.FILE), FileTime.fromMillis(1_600_000_000_000L));
        assertEquals(1_600_000_000_000L, PackSnapshot.startedAt(dir.resolve(PackSnapshot.FILE)));
        // A path with no file loads as null rather than throwing.
        assertNull(PackSnapshot.load(dir.resolve("none")));
    }
}
