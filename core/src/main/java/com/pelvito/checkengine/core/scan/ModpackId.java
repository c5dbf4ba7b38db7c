package com.pelvito.checkengine.core.scan;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The modpack's own name and version, read from the launcher's files in the game folder.
 *
 * <p>Three files are tried in order; the pack_name setting, when set, overrides the name found.
 */
public final class ModpackId {

    /**
     * Longer names and versions are cut to these lengths, not rejected.
     */
    private static final int MAX_NAME = 60;

    private static final int MAX_VERSION = 30;

    private ModpackId() {}

    /** "Modpack: <name> <version>" / "Modpack: <name>", or null when the folder knows nothing. */
    public static String line(Path gameDir) {
        String[] id = read(gameDir);
        // For example "Modpack: Foo 1.2", or "Modpack: Foo" without a version.
        return id == null ? null : "Modpack: " + id[0] + (id[1] == null ? "" : " " + id[1]);
    }

    /** The bare name, or null when the folder knows nothing. */
    public static String name(Path gameDir) {
        String[] id = read(gameDir);
        return id == null ? null : id[0];
    }

    /** { name, version-or-null } */
    static String[] read(Path gameDir) {
        if (gameDir == null) {
            return null;
        }
        String name = null;
        String version = null;
        // minecraftinstance.json: only its top-level "manifest" object is read.
        String instance = text(gameDir.resolve("minecraftinstance.json"));
        // The name and version are looked up only inside that object, not in the rest of the file.
        String manifest = instance == null ? null : object(instance, "manifest");
        if (manifest != null) {
            name = PackInfo.topLevelString(manifest, "name");
            version = PackInfo.topLevelString(manifest, "version");
        }
        // manifest.json: {"name": ..., "version": ...}
        if (name == null) {
            String file = text(gameDir.resolve("manifest.json"));
            if (file != null) {
                name = PackInfo.topLevelString(file, "name");
                // A version is taken only with a name, so a file here with no name clears any
                // version read before.
                version = name == null ? null : PackInfo.topLevelString(file, "version");
            }
        }
        // modrinth.index.json: {"name": ..., "versionId": ...}
        if (name == null) {
            String file = text(gameDir.resolve("modrinth.index.json"));
            if (file != null) {
                name = PackInfo.topLevelString(file, "name");
                version = name == null ? null : PackInfo.topLevelString(file, "versionId");
            }
        }
        // pack_name in the settings overrides any name read above.
        String made = PackInfo.settings(gameDir).getProperty("pack_name");
        if (made != null && !made.isBlank()) {
            name = made.strip();
        }
        // Cleaned after the override, so a name that is empty once cleaned gives null for the
        // whole result, whatever the version.
        name = clean(name, MAX_NAME);
        return name == null ? null : new String[] {name, clean(version, MAX_VERSION)};
    }

    /** Keeps the text on one line and at most max characters long; null when nothing is left. */
    private static String clean(String s, int max) {
        if (s == null) {
            return null;
        }
        // Runs of line breaks and tabs become one space: "Big\r\nPack" gives "Big Pack".
        String t = s.replaceAll("[\\r\\n\\t]+", " ").strip();
        if (t.isEmpty()) {
            return null;
        }
        return t.length() > max ? t.substring(0, max) : t;
    }

    private static String text(Path file) {
        try {
            // A missing file, a folder, or a read error such as bytes that are not valid UTF-8 all
            // give null.
            return Files.isRegularFile(file)
                    ? Files.readString(file, StandardCharsets.UTF_8)
                    : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The object value of "key" among the keys of the top-level object (depth 1), as raw JSON: null when the key is absent
     * there or its value is not an object. Braces inside quoted strings do not count.
     */
    static String object(String json, String key) {
        // Arrays count toward depth too, so keys inside an array of objects never match.
        int depth = 0;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == '"') {
                int end = stringEnd(json, i);
                // Math.min guards an unclosed string, where stringEnd returns the length.
                String text = json.substring(i + 1, Math.min(end, json.length()));
                i = end;
                if (depth == 1 && text.equals(key)) {
                    int j = i + 1;
                    // Skips the colon and spaces between key and value; a value that does not
                    // start with '{' leaves the scan going.
                    while (j < json.length() && (Character.isWhitespace(json.charAt(j)) || json.charAt(j) == ':')) {
                        j++;
                    }
                    if (j < json.length() && json.charAt(j) == '{') {
                        // Only braces are counted here, and strings are jumped over, so braces in
                        // text such as "a}b" do not end the object.
                        int open = 0;
                        for (int k = j; k < json.length(); k++) {
                            char d = json.charAt(k);
                            if (d == '"') {
                                k = stringEnd(json, k);
                            } else if (d == '{') {
                                open++;
                            } else if (d == '}' && --open == 0) {
                                return json.substring(j, k + 1);
                            }
                        }
                        // Unbalanced braces: no object.
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /** The closing quote of the string that opens at `open` (backslash escapes honored), or the length if unclosed. */
    private static int stringEnd(String s, int open) {
        for (int i = open + 1; i < s.length(); i++) {
            if (s.charAt(i) == '\\') {
                // Skips the escaped character, so \" inside a string does not close it.
                i++;
            } else if (s.charAt(i) == '"') {
                return i;
            }
        }
        return s.length();
    }
}
