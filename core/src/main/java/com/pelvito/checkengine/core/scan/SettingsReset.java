/*
 * Warns when a mod update and a change to that mod's config file show up in the same scan. Updated
 * mods (not downgrades) are paired with config files the scan marks "changed". Paths are matched
 * to mod ids through belongsTo. Each matching file is then compared, key by key, with its
 * checkpoint copy. When values differ, the old copy is kept under FOLDER in the checkengine
 * folder, and a warning lists up to SHOW of the changed values.
 */
package com.pelvito.checkengine.core.scan;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Catches a mod update that may have put settings back to default: a config file of an updated
 * mod whose values changed in the same scan as the update. The finding lists the values that
 * changed, and keeps the old file in checkengine/ so you can copy your real values back.
 */
public final class SettingsReset {
    private SettingsReset() {}

    public static final String CODE = "settings-reset";
    public static final String FOLDER = "settings-before-update";

    /**
     * With 8 changed values the detail shows the first 5, then "and 3 more".
     */
    private static final int SHOW = 5;

    /**
     * Key: letters, digits, '_', '.', '-' or spaces, optionally quoted, then '=' or ':'; the value
     * is trimmed and a trailing comma dropped, so the line "maxDistance": 32, gives key
     * maxDistance and value 32.
     */
    private static final Pattern LINE =
            Pattern.compile("^\\s*\"?([A-Za-z0-9_.\\- ]+?)\"?\\s*[=:]\\s*(.*?)\\s*,?\\s*$");
    /**
     * Accepts single or double brackets, so [[client]] gives the section name client.
     */
    private static final Pattern SECTION = Pattern.compile("^\\s*\\[+\\s*([^\\]]+?)\\s*\\]+\\s*$");

    public static List<Finding> check(Changes changes, Path gameDir, Path checkEngineFolder) {
        List<Finding> out = new ArrayList<>();
        if (changes == null || gameDir == null) return out;
        // Mod ids shorter than three characters, minecraft and loader are left out, so they never
        // produce a finding.
        List<Changes.Change> updated = changes.changes().stream()
                .filter(c -> c.type() == Changes.Type.UPDATED && !c.downgrade()
                        && c.id().length() >= 3
                        && !c.id().equals("minecraft") && !c.id().equals("loader"))
                .toList();
        List<String> configs = changes.changes().stream()
                .filter(c -> c.type() == Changes.Type.CONFIG && "changed".equals(c.to()))
                .map(Changes.Change::name)
                .toList();
        if (updated.isEmpty() || configs.isEmpty()) return out;

        for (Changes.Change mod : updated) {
            for (String path : configs) {
                // A config file that belongs to two updated mods is checked once for each, and can
                // give two findings.
                if (!belongsTo(path, mod.id())) continue;
                Path old = ConfigCheckpoint.savedCopy(checkEngineFolder, path);
                Path now = gameDir.resolve(path);
                // A missing, too-large or unreadable file reads as null, and changedValues then
                // returns nothing, so no finding is made.
                List<String> diffs = changedValues(read(old), read(now));
                if (diffs.isEmpty()) continue;

                // If the copy fails, kept is null and the advice changes to setting the values
                // again by hand.
                String kept = keep(old, checkEngineFolder, path);
                StringBuilder detail = new StringBuilder(
                        mod.name() + " went from " + mod.from() + " to " + mod.to() + " and "
                        + diffs.size() + (diffs.size() == 1 ? " setting" : " settings")
                        + " in " + path + " changed with it:\n");
                for (int i = 0; i < Math.min(SHOW, diffs.size()); i++) {
                    detail.append("  ").append(diffs.get(i)).append('\n');
                }
                if (diffs.size() > SHOW) {
                    detail.append("  and ").append(diffs.size() - SHOW).append(" more\n");
                }
                detail.append("If you didn't change these yourself, the update probably put them back to default.");
                out.add(new Finding(Finding.Severity.WARNING, CODE,
                        mod.name() + " settings may be back to default",
                        detail.toString().strip(),
                        kept != null
                                ? "Your old file is saved as checkengine/" + kept + ": copy the values you want back into " + path + "."
                                : "Set them again in " + path + ".",
                        List.of()).about(mod.id()));
            }
        }
        return out;
    }

    /**
     * Both path and id are lowercased and stripped of '-' and '_'. Segment 0 (such as "config") is
     * never matched. A folder must equal the id. The file name must equal the id or start with id
     * plus ".", "client", "common" or "server". "config/jei-client.toml" matches jei, but
     * "config/sodium-options.json" does not match sodium.
     */
    static boolean belongsTo(String path, String modId) {
        String p = flat(path.replace('\\', '/'));
        String id = flat(modId);
        if (id.isEmpty()) return false;
        String[] parts = p.split("/");
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            if (i < parts.length - 1) {
                if (part.equals(id)) return true;
            } else {
                if (part.startsWith(id + ".") || part.startsWith(id + "client")
                        || part.startsWith(id + "common") || part.startsWith(id + "server")
                        || part.equals(id)) return true;
            }
        }
        return false;
    }

    private static String flat(String s) {
        return s.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
    }

    /**
     * Only keys present in both versions with different values count; added or removed keys are
     * ignored, and the order follows the old file.
     */
    static List<String> changedValues(String before, String after) {
        if (before == null || after == null) return List.of();
        Map<String, String> a = values(before);
        Map<String, String> b = values(after);
        List<String> out = new ArrayList<>();
        a.forEach((key, value) -> {
            String now = b.get(key);
            if (now != null && !now.equals(value)) {
                out.add(key + ": " + value + " -> " + now);
            }
        });
        return out;
    }

    /**
     * Keys get their section as a prefix, so "enabled" under [client] becomes "client.enabled". A
     * repeated key keeps its first value. A value of "{" or "[" only opens a block and is skipped.
     * An inline " #" comment is cut off unless the value starts with a quote.
     */
    static Map<String, String> values(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        String section = "";
        for (String raw : text.split("\\R")) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//") || line.startsWith(";")) continue;
            Matcher s = SECTION.matcher(line);
            if (s.matches()) {
                section = s.group(1).strip() + ".";
                continue;
            }
            Matcher m = LINE.matcher(line);
            if (!m.matches()) continue;
            String value = m.group(2);
            if (value.isEmpty() || value.equals("{") || value.equals("[")) continue;
            int comment = value.indexOf(" #");
            if (comment > 0 && !value.startsWith("\"")) value = value.substring(0, comment).strip();
            out.putIfAbsent(section + m.group(1).strip(), value);
        }
        return out;
    }

    /**
     * Files of 2 MiB or more, and any read failure, give null.
     */
    private static String read(Path p) {
        try {
            return Files.isRegularFile(p) && Files.size(p) < 2 * 1024 * 1024
                    ? Files.readString(p, StandardCharsets.UTF_8) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The copy mirrors the config path under FOLDER and replaces an earlier copy. The relative
     * path it returns is the one shown in the advice text.
     */
    private static String keep(Path old, Path checkEngineFolder, String path) {
        String rel = FOLDER + "/" + path.replace('\\', '/');
        try {
            Path to = checkEngineFolder.resolve(rel);
            Files.createDirectories(to.getParent());
            Files.copy(old, to, StandardCopyOption.REPLACE_EXISTING);
            return rel;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
