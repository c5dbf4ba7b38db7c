/*
 * Tests HelpBundle.create, which zips the boot report, crash reports, latest log and a list of
 * mods into the checkengine folder, replacing the player's name, user folder names, network
 * addresses, email addresses and access tokens. Crash text keeps module versions and jar names
 * that look like dotted numbers, and the game folder path becomes a fixed placeholder. unzip reads
 * every entry back as UTF-8 text keyed by name so the assertions can search it.
 */
package com.pelvito.checkengine.core.scan;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.*;

class HelpBundleTest {

    @TempDir
    Path game;

    @Test
    void theHelpZipHoldsTheLogsWithNamesAndAddressesTakenOut() throws IOException {
        Files.createDirectories(game.resolve("logs"));
        // Each line carries one kind of private value: the player name, a user folder, a network
        // address with port, an email address and an access token.
        Files.writeString(game.resolve("logs/latest.log"), """
                [12:00:01] [Render thread/INFO]: Setting user: Notch_42
                [12:00:02] [Render thread/INFO]: Loading mods from C:\\Users\\Markus\\curseforge\\mods
                [12:00:03] [Server thread/INFO]: Notch_42[/192.168.1.20:52144] logged in
                [12:00:04] [main/INFO]: Contact: markus@example.com, java --accessToken abc.def.123
                """);
        Files.createDirectories(game.resolve("crash-reports"));
        // formatted turns %%23 into a literal %23 and %s into the absolute game folder path.
        Files.writeString(game.resolve("crash-reports/crash-client.txt"), """
                Description: Ticking entity
                \tat TRANSFORMER/create@0.5.1.f/com.simibubi.create.Foo.bar(Foo.java:1) ~[mod-1.2.3.4.jar%%231!/:?]
                \tat TRANSFORMER/jei@15.2.0.27/mezz.jei.Foo.bar(Foo.java:1)
                \t\tjei-15.2.0.27.jar |Just Enough Items |jei |15.2.0.27 |DONE
                \tMod File: %s/mods/mod-1.2.3.4.jar
                """.formatted(game.toAbsolutePath()));
        Files.createDirectories(game.resolve("checkengine"));
        Files.writeString(game.resolve("checkengine/boot-report.txt"), "No problems found.\n");

        // The third argument is the player name to replace.
        Path zip = HelpBundle.create(game, new Report(List.of(), null, null, List.of()), "Notch_42");
        assertEquals(game.resolve("checkengine").resolve(HelpBundle.FILE), zip);
        Map<String, String> files = unzip(zip);
        // Entries are stored by file name only; mods.txt has no file behind it here, so the bundle
        // writes it itself.
        assertEquals(List.of("boot-report.txt", "crash-client.txt", "latest.log", "mods.txt"),
                files.keySet().stream().sorted().toList());

        String log = files.get("latest.log");
        for (String gone : List.of("Notch_42", "Markus", "192.168.1.20", "markus@example.com", "abc.def.123"))
            assertFalse(log.contains(gone), gone + " in:\n" + log);
        assertTrue(log.contains("Setting user: <player>"), log);
        // Only the user folder segment is replaced; the rest of the path stays readable.
        assertTrue(log.contains("C:\\Users\\<user>\\curseforge"), log);
        // The name is matched as the game writes it, so the game's own words stay for a helper to find.
        assertEquals("Couldn't place player in world: <player>",
                HelpBundle.Redactor.forGame(null, "Player").apply("Couldn't place player in world: Player"));
        // Module versions and jar names read like addresses but stay; the game folder reads the same everywhere.
        String crash = files.get("crash-client.txt");
        assertTrue(crash.contains("TRANSFORMER/create@0.5.1.f/com.simibubi"), crash);
        assertTrue(crash.contains("jei@15.2.0.27/mezz") && crash.contains("|15.2.0.27 |DONE"), crash);
        // The absolute game path becomes <game folder>, so bundles from different machines read
        // alike.
        assertTrue(crash.contains("Mod File: <game folder>/mods/mod-1.2.3.4.jar"), crash);
    }

    static Map<String, String> unzip(Path zip) throws IOException {
        // HashMap has no order; the test sorts the keys itself.
        Map<String, String> out = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            // readAllBytes reads only the current entry, since the stream stops at each entry's
            // end.
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                out.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return out;
    }
}
