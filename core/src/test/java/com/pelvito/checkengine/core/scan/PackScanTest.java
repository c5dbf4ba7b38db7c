/*
 * Exercises the scan of a mods folder from end to end by writing real zip jars into a temporary
 * game directory. It then checks the findings, the jar list, the report text and the change list
 * that come back. The helpers build mods.toml text and zip it into a jar, so each test lays out
 * its mods, scans with client options and looks the findings up by key. The report goes through
 * write and ReportSections.parse. worthShowing is checked after files are deleted, to show that a
 * finding tied to a vanished file drops out.
 */
package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.model.ModInfo;
import com.pelvito.checkengine.core.model.ModJar;
import com.pelvito.checkengine.core.model.Side;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class PackScanTest {

    /**
     * Client side on Minecraft 1.21.1 with loader 21.1.50, which the loader test treats as
     * NeoForge, and an empty fourth set.
     */
    static final ScanOptions NEO = new ScanOptions(Side.CLIENT, "1.21.1", "21.1.50", Set.of());

    @TempDir
    Path game;

    @Test
    void turnsWhatTheJarsDeclareIntoFindingsAndAReport() throws IOException {
        Path mods = Files.createDirectories(game.resolve("mods"));
        // needy holds one case of each kind. zeta is absent, and lib 1.0 fails [2,). helper exists
        // only as a disabled jar, and clash is declared incompatible. The range [21.2,) rejects
        // neoforge 21.1.50, and other is server-only, so it gives no finding on the client.
        neo(mods.resolve("needy.jar"), "needy", "1.0", "zeta required", "lib required [2,)",
                "helper required", "clash incompatible", "neoforge required [21.2,)", "other server");
        neo(mods.resolve("lib.jar"), "lib", "1.0");
        neo(mods.resolve("clash.jar"), "clash", "3.0");
        neo(mods.resolve("old.jar"), "old", "1.0", "minecraft required [1.20.1]");
        neo(mods.resolve("helper.jar.disabled"), "helper", "1.0");
        // A Fabric metadata jar gets CE-02, the same code old gets for its Minecraft range; the
        // text file named bad.jar gets CE-03.
        jar(mods.resolve("fab.jar"), "fabric.mod.json", "{\"id\": \"fab\", \"version\": \"1\"}");
        Files.writeString(mods.resolve("bad.jar"), "not a zip");

        Report r = PackScan.scan(game, NEO);
        Map<String, Finding> byKey = r.findings().stream().collect(Collectors.toMap(Finding::key, f -> f));
        // Each key is a code plus a mod or file name; dependency findings join the two mod ids
        // with a plus.
        assertEquals(Set.of("CE-01:zeta", "CE-02:fab", "CE-02:old", "CE-03:bad.jar", "CE-04:helper",
                "CE-05:needy+lib", "CE-05:needy+neoforge", "CE-06:needy+clash"), byKey.keySet());
        // A server-only dependency doesn't count on the client; a switched-off jar isn't installed.
        assertEquals(6, r.jars().size());
        Finding missing = byKey.get("CE-01:zeta");
        assertEquals("Missing mod: zeta (needed by Needy)", missing.title());
        assertEquals("Install zeta, or remove needy.jar.", missing.fix());
        assertEquals("Switch it back on: rename helper.jar.disabled in the mods folder to helper.jar.",
                byKey.get("CE-04:helper").fix());
        assertEquals("needy needs lib 2 or newer", byKey.get("CE-05:needy+lib").title());
        assertEquals(List.of("needy.jar", "lib.jar"), byKey.get("CE-05:needy+lib").files());
        assertTrue(r.findings().stream().allMatch(f -> f.severity() == Finding.Severity.ERROR));

        Path file = game.resolve("checkengine").resolve("boot-report.txt");
        PackScan.write(r, file);
        ReportSections.Parsed p = ReportSections.parse(Files.readString(file));
        // Eight error findings and no warnings give this summary. The first parsed block must
        // match the first finding's title and carry its fix as a FIX entry.
        assertEquals("8 problems, 0 warnings", p.summary());
        ReportSections.Block first = p.blocks().get(0);
        assertEquals("ERROR", first.severity());
        assertEquals(r.findings().get(0).title(), first.title());
        assertTrue(first.lines().contains(new ReportSections.Entry(ReportSections.Kind.FIX, r.findings().get(0).fix())));

        // A finding whose files are gone since the scan is no longer worth showing.
        Files.delete(mods.resolve("bad.jar"));
        // Only the CE-03 finding refers to bad.jar, so deleting that file removes exactly one of
        // the eight findings, leaving seven.
        assertFalse(PackScan.worthShowing(r, game).stream().anyMatch(f -> f.code().equals("CE-03")));
        assertEquals(7, PackScan.worthShowing(r, game).size());
    }

    @Test
    void twoJarsWithOneModIdAreADuplicateThePackCanHide() throws IOException {
        Path mods = Files.createDirectories(game.resolve("mods"));
        neo(mods.resolve("jei-19.0.jar"), "jei", "19.0");
        neo(mods.resolve("jei-19.1.jar"), "jei", "19.1");
        // Two jars declaring the same mod id give one finding whose key is the code word and the
        // id, listing both files.
        Finding dup = PackScan.scan(game, NEO).findings().get(0);
        assertEquals(List.of("duplicate-mod:jei", List.of("jei-19.0.jar", "jei-19.1.jar")), List.of(dup.key(), dup.files()));
        // hide_warnings names the part of the key before the colon, and visible then filters the
        // duplicate finding out.
        Files.writeString(Files.createDirectories(game.resolve("config")).resolve(PackInfo.FILE),
                "hide_warnings=duplicate-mod\n");
        assertEquals(List.of(), PackInfo.load(game).visible(List.of(dup)));
    }

    @Test
    void loaderRules() throws IOException {
        Path mods = Files.createDirectories(game.resolve("mods"));
        // A mods.toml jar made for NeoForge (before 1.20.5) depends on neoforge and loads.
        jar(mods.resolve("early.jar"), "META-INF/mods.toml", toml("early", "1", "neoforge required"));
        jar(mods.resolve("forgeonly.jar"), "META-INF/mods.toml", toml("forgeonly", "1", "forge required"));
        // On loader 21.1.50, a mods.toml jar that depends on neoforge passes, while one that
        // depends only on forge gets CE-02.
        Set<String> keys = PackScan.scan(game, NEO).findings().stream().map(Finding::key).collect(Collectors.toSet());
        assertEquals(Set.of("CE-02:forgeonly"), keys);
        // On Forge the same two are fine, but a NeoForge jar is not.
        neo(mods.resolve("neo.jar"), "neo", "1");
        // Loader 47.3.0 on 1.20.1 counts as Forge, so both mods.toml jars pass and only the
        // neoforge.mods.toml jar is flagged.
        ScanOptions forge = new ScanOptions(Side.CLIENT, "1.20.1", "47.3.0", Set.of());
        keys = PackScan.scan(game, forge).findings().stream().map(Finding::key).collect(Collectors.toSet());
        assertEquals(Set.of("CE-02:neo"), keys);

        // wanted puts a Maven range into words. An open lower bound with an exclusive top reads
        // "older than", a pinned version stays bare, and [1,2) reads "1 up to before 2".
        assertEquals("older than 2", PackScan.wanted("(,2)"));
        assertEquals("1.20.1", PackScan.wanted("[1.20.1]"));
        assertEquals("1 up to before 2", PackScan.wanted("[1,2)"));
    }

    @Test
    void comparesWithTheLastGoodLaunch() throws IOException {
        Path mods = Files.createDirectories(game.resolve("mods"));
        neo(mods.resolve("lib-1.0.jar"), "lib", "1.0");
        Path ce = game.resolve("checkengine");
        // The saved snapshot records lib 2.0 and a mod named gone. Against lib 1.0 on disk, lib
        // reads as an updated downgrade and gone as removed.
        PackSnapshot.of(List.of(jar("lib-2.0.jar", "lib", "2.0"), jar("gone.jar", "gone", "1.0")), NEO)
                .save(ce, PackSnapshot.FILE);
        // Two sections that swap their values are a changed config, though the sorted lines match.
        Path config = Files.createDirectories(game.resolve("config")).resolve("mobs.toml");
        // The checkpoint is saved on this text before the two speed values swap sections. A
        // sorted-lines comparison would see no change here.
        Files.writeString(config, "[zombie]\nspeed=1\n[skeleton]\nspeed=2\n");
        ConfigCheckpoint.save(game, ce);
        Files.writeString(config, "[zombie]\nspeed=2\n[skeleton]\nspeed=1\n");

        Report r = PackScan.scan(game, NEO);
        // Each line is type, id, downgrade flag and file; the config change has no jar, so its
        // file is null.
        assertEquals(List.of("UPDATED lib true lib-1.0.jar", "REMOVED gone false gone.jar",
                        "CONFIG config/mobs.toml false null"),
                r.changes().changes().stream().map(c -> c.type() + " " + c.id() + " " + c.downgrade() + " " + c.file())
                        .toList());
        // The downgrade comes first among the findings, as a warning keyed by the mod id.
        Finding down = r.findings().get(0);
        assertEquals(List.of(PackScan.DOWNGRADED, Finding.Severity.WARNING, "downgraded-mod:lib"),
                List.of(down.code(), down.severity(), down.key()));
        // The summary is for the report; players see the downgrade while its jar is there.
        assertTrue(r.findings().stream().anyMatch(f -> f.code().equals(PackScan.PACK_CHANGED)));
        // Of all the findings only the downgrade is worth showing, and only while lib-1.0.jar
        // still exists.
        assertEquals(List.of(down), PackScan.worthShowing(r, game));
        Files.delete(mods.resolve("lib-1.0.jar"));
        assertEquals(List.of(), PackScan.worthShowing(r, game));
    }

    /** A NeoForge jar with one mod; each dependency is "id type [range]". */
    static void neo(Path p, String id, String version, String... deps) throws IOException {
        // A neoforge.mods.toml entry is what these tests use to mark a jar as made for NeoForge.
        jar(p, "META-INF/neoforge.mods.toml", toml(id, version, deps));
    }

    static String toml(String id, String version, String... deps) {
        // displayName is the id with its first letter in upper case, which is how needy becomes
        // Needy in the missing-mod title.
        StringBuilder sb = new StringBuilder("[[mods]]\nmodId=\"" + id + "\"\nversion=\"" + version + "\"\n"
                + "displayName=\"" + Character.toUpperCase(id.charAt(0)) + id.substring(1) + "\"\n");
        for (String d : deps) {
            // A spec splits on single spaces into id, type and an optional range, so a range must
            // contain no spaces.
            String[] w = d.split(" ");
            sb.append("[[dependencies.").append(id).append("]]\nmodId=\"").append(w[0]).append("\"\n");
            // "server" stands for a required dependency on the server side only.
            sb.append(w[1].equals("server") ? "type=\"required\"\nside=\"SERVER\"\n" : "type=\"" + w[1] + "\"\n");
            if (w.length > 2) sb.append("versionRange=\"").append(w[2]).append("\"\n");
        }
        return sb.toString();
    }

    static void jar(Path p, String entry, String text) throws IOException {
        // Closing the stream in try-with-resources finishes the zip, so the scan can open the jar
        // afterwards.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(p))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(text.getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
    }

    private static ModJar jar(String file, String id, String version) {
        // An in-memory ModJar with no file behind it, used only to build the saved snapshot.
        return new ModJar(Path.of(file), ModJar.Kind.NEOFORGE, List.of(new ModInfo(id, version, null, List.of())),
                List.of(), null);
    }
}
