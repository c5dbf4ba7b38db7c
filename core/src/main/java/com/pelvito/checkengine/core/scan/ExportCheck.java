/*
 * Checks a modpack export zip for things players shouldn't download, reading entries in place and
 * returning findings rather than throwing for content problems. check first requires a CurseForge
 * or Modrinth manifest, then collects every file under the override folders with its size. That
 * one list feeds, in order, the personal-file rules, the packed-jar check, the Windows user-path
 * scan of text configs and the size note. toText turns the returned findings into a plain report.
 */
package com.pelvito.checkengine.core.scan;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Looks through a CurseForge or Modrinth export (read as a zip, never
 * unpacked) for personal files, mod jars packed inside, Windows user names
 * in config paths and a large size.
 */
public final class ExportCheck {
    /**
     * Passed as the code of every Finding built here.
     */
    public static final String CODE = "export";

    private ExportCheck() {
    }

    // Personal files in your game folder.
    private record Personal(String pattern, String kind, String why) {
    }

    /**
     * Each pattern is compared by matches against the lower-cased, override-relative path. A
     * trailing slash means any file under that folder, "hs_err_pid" is a prefix, and the rest must
     * equal the whole path, so "servers.dat" is caught only at the top of an override folder. List
     * order is the order the warnings appear in.
     */
    private static final List<Personal> PERSONAL = List.of(
        new Personal("servers.dat", "your server list", "Every player gets your list of servers (and their addresses)."),
        new Personal("options.txt", "your game settings",
            "Every player gets your keybinds, video settings, volume and language. To ship default settings on purpose, use a mod made for it (like Default Options or Yosbr) instead."),
        new Personal("optionsof.txt", "your OptiFine settings", "Every player gets your OptiFine settings."),
        new Personal("optionsshaders.txt", "your shader settings", "Every player gets your shader settings."),
        new Personal("usercache.json", "names of players you've seen", "It lists players your game has met."),
        new Personal("usernamecache.json", "names of players you've seen", "It lists players your game has met."),
        new Personal("command_history.txt", "your command history", "Every command you typed in game."),
        new Personal("saves/", "your worlds", "Your single-player worlds would download with the modpack."),
        new Personal("screenshots/", "your screenshots", "Your screenshots would download with the modpack."),
        new Personal("logs/", "your game logs", "Logs have your user name and PC paths in them."),
        new Personal("crash-reports/", "your crash reports", "Crash reports have your user name and PC details."),
        new Personal("journeymap/data/", "your JourneyMap map", "Your explored map and waypoints."),
        new Personal("xaeroworldmap/", "your Xaero's world map", "Your explored map."),
        new Personal("xaerowaypoints/", "your Xaero's waypoints", "Your waypoints."),
        new Personal("config/spark/activity.json", "your spark activity log",
            "spark's log of your own profiler runs, with your player name and the servers you ran it on."),
        new Personal("config/jei/world/", "your JEI world data", "JEI's bookmarks and settings per world, with your world and server names."),
        new Personal("xaerominimap/", "your Xaero's minimap data", "Your minimap data."),
        new Personal("backups/", "your backups", "Old world or config backups."),
        // Check Engine's own files: diagnostic, and lastgood/ is a copy of every mod jar (a full zip of your mods).
        new Personal("checkengine/", "Check Engine's files about your game",
            "They're about your game, not the modpack, and checkengine/lastgood holds a copy of every mod jar from your last launch that worked (in a zip that's the whole mods folder again). Leave the checkengine folder out. Ship config/checkengine-pack.properties instead (it's in config/)."),
        new Personal(".mixin.out/", "debug output", "Debug files from your game."),
        new Personal("debug/", "debug output", "Debug files from your game."),
        new Personal("hs_err_pid", "Java crash files", "Crash files with your PC's details."));

    /**
     * Matches a drive letter, a colon, then "Users" between separators written as an escaped
     * double backslash (as in JSON), a single backslash or a slash. Group 1 is the folder name up
     * to the next separator, quote or whitespace, so "C:\\Users\\name\\mods" yields "name".
     */
    private static final Pattern USER_PATH = Pattern.compile(
        "[A-Za-z]:(?:\\\\\\\\|\\\\|/)+Users(?:\\\\\\\\|\\\\|/)+([^\\\\/\"'\\s]+)");

    // Don't read config files above this when looking for Windows paths.
    private static final long MAX_TEXT = 1024 * 1024;

    /**
     * Throws IOException only when the zip itself can't be opened or read; an empty result means
     * nothing was found.
     */
    public static List<Finding> check(Path archive) throws IOException {
        List<Finding> out = new ArrayList<>();
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            // Only the top-level manifest name is looked up, so an export with both files is
            // treated as CurseForge in the jar wording below.
            boolean curseForge = zip.getEntry("manifest.json") != null;
            boolean modrinth = zip.getEntry("modrinth.index.json") != null;
            if (!curseForge && !modrinth) {
                out.add(new Finding(Finding.Severity.WARNING, CODE,
                    "Not a CurseForge or Modrinth export",
                    "There's no manifest.json (CurseForge) or modrinth.index.json (Modrinth) in this zip.",
                    "In CurseForge: three dots next to Play > Export Profile. In Modrinth: the modpack's \"...\" > Export modpack.",
                    List.of()));
                // Without a manifest nothing else is checked, so this warning is the only finding.
                return out;
            }

            // What players download: the files in the override folders.
            List<String> overrides = new ArrayList<>();
            // Sum of uncompressed sizes of override files only, used for the size note at the end.
            long size = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                // Zips written with backslash separators are normalised so the prefix and pattern
                // checks still match.
                String name = e.getName().replace('\\', '/');
                String rest = stripOverrides(name);
                // Manifests and other files outside the override folders are skipped, so they
                // never count toward findings or size.
                if (rest == null || e.isDirectory()) continue;
                overrides.add(rest);
                // getSize returns -1 when the size is unknown, so it is clamped to 0 rather than
                // lowering the total.
                size += Math.max(0, e.getSize());
            }

            // First: your own files (server list, settings, worlds, logs).
            for (Personal p : PERSONAL) {
                List<String> hits = overrides.stream().filter(f -> matches(f, p.pattern())).toList();
                if (hits.isEmpty()) continue;
                out.add(new Finding(Finding.Severity.WARNING, CODE,
                    "The export has " + p.kind(),
                    p.why() + " Found: " + sample(hits),
                    "Export again and untick it in the export window.",
                    List.copyOf(hits)));
            }

            // Mod jars packed into the export instead of listed.
            List<String> jars = overrides.stream()
                .filter(f -> f.toLowerCase(Locale.ROOT).startsWith("mods/")
                    && f.toLowerCase(Locale.ROOT).endsWith(".jar"))
                .toList();
            // One finding covers all jars under mods/ in any override folder, in any letter case.
            if (!jars.isEmpty()) {
                out.add(new Finding(Finding.Severity.WARNING, CODE,
                    jars.size() + " mod jar" + (jars.size() == 1 ? " is" : "s are") + " packed inside the export",
                    "Exports normally only list mods, and players' launchers download them. "
                        + (curseForge
                            ? "CurseForge may reject the upload unless these mods can't be found on CurseForge and their licenses allow it. "
                            : "Check each mod's license allows it. ")
                        + "Found: " + sample(jars),
                    "Install those mods from the launcher's own mod list, then export again.",
                    List.copyOf(jars)));
            }

            // Windows user names left in config paths.
            Set<String> names = new LinkedHashSet<>();
            List<String> withName = new ArrayList<>();
            for (String f : overrides) {
                // Only text-like config extensions are scanned, case-insensitively.
                if (!f.matches("(?i).*\\.(toml|json|json5|cfg|txt|properties|snbt|yml|yaml|ini|js|conf)$")) continue;
                // The list holds stripped, normalised paths, so the real entry name is looked up
                // again, including a backslash form.
                ZipEntry e = zip.getEntry(entryName(zip, f));
                // Files over MAX_TEXT are skipped; an unknown size (-1) is still read.
                if (e == null || e.getSize() > MAX_TEXT) continue;
                try (InputStream in = zip.getInputStream(e)) {
                    Matcher m = USER_PATH.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    boolean found = false;
                    while (m.find()) {
                        String user = m.group(1);
                        // Public and Default are shared Windows profile folders rather than a
                        // person's account, so they don't count.
                        if (user.equalsIgnoreCase("Public") || user.equalsIgnoreCase("Default")) continue;
                        names.add(user);
                        found = true;
                    }
                    // A file is listed once however many paths it holds.
                    if (found) withName.add(f);
                }
            }
            if (!withName.isEmpty()) {
                out.add(new Finding(Finding.Severity.WARNING, CODE,
                    "Your Windows user name is in " + withName.size() + " config file"
                        + (withName.size() == 1 ? "" : "s"),
                    "Paths like C:\\Users\\" + names.iterator().next()
                        + "\\... point at your PC: they show your user name and won't work on players' PCs. Found in: "
                        + sample(withName),
                    "Open those files and remove the paths, or reset those settings to their defaults.",
                    List.copyOf(withName)));
            }

            // The limit is 200 MiB; for example 314572800 bytes is reported as "300 MB" by integer
            // division. It is INFO, not a warning.
            if (size > 200 * 1024 * 1024) {
                out.add(new Finding(Finding.Severity.INFO, CODE,
                    "The export is big (" + size / (1024 * 1024) + " MB of files)",
                    "Everything besides the mods is downloaded by every player.",
                    "Check for leftovers: worlds, resource packs you don't need, backups.",
                    List.of()));
            }
        }
        return out;
    }

    /** Path inside an override folder of the export, or null if it isn't in one. */
    private static String stripOverrides(String name) {
        // The first matching prefix wins and the comparison is case-sensitive; a file outside all
        // three returns null.
        for (String prefix : List.of("overrides/", "client-overrides/", "server-overrides/")) {
            if (name.startsWith(prefix)) return name.substring(prefix.length());
        }
        return null;
    }

    /**
     * Tries each override prefix with forward slashes, then with backslashes. If nothing exists,
     * rest is returned unchanged, which normally finds no entry, so check skips the file.
     */
    private static String entryName(ZipFile zip, String rest) {
        for (String prefix : List.of("overrides/", "client-overrides/", "server-overrides/")) {
            if (zip.getEntry(prefix + rest) != null) return prefix + rest;
            String windows = (prefix + rest).replace('/', '\\');
            if (zip.getEntry(windows) != null) return windows;
        }
        return rest;
    }

    private static boolean matches(String file, String pattern) {
        String f = file.toLowerCase(Locale.ROOT);
        // A folder pattern matches anything under it, such as "logs/latest.log".
        if (pattern.endsWith("/")) return f.startsWith(pattern);
        // Java crash files carry a process number, such as "hs_err_pid1234.log", so only the
        // prefix is compared.
        if (pattern.equals("hs_err_pid")) return f.startsWith("hs_err_pid");
        return f.equals(pattern);
    }

    private static String sample(List<String> files) {
        // At most three names are listed; with five files the result is "a, b, c and 2 more."
        List<String> top = files.stream().limit(3).toList();
        return String.join(", ", top) + (files.size() > 3 ? " and " + (files.size() - 3) + " more" : "") + ".";
    }

    /** Plain-text report for saving or copying. */
    public static String toText(Path archive, List<com.pelvito.checkengine.core.scan.Finding> findings) {
        // Only the archive's file name, not its full path, goes in the header.
        StringBuilder sb = new StringBuilder("Export check: ").append(archive.getFileName()).append("\n\n");
        if (findings.isEmpty()) {
            // With no findings the report is the header and this one line.
            return sb.append("Looks clean: none of your own files (server list, settings, worlds, logs...) are in it.\n").toString();
        }
        for (var f : findings) {
            sb.append("- ").append(f.title()).append('\n')
                .append("  ").append(f.detail()).append('\n');
            // The fix line is left out when a finding has none.
            if (f.fix() != null) sb.append("  Fix: ").append(f.fix()).append('\n');
            sb.append('\n');
        }
        return sb.toString();
    }
}
