/*
 * Holds the result of scanning one jar as an immutable record: its kind, its own mods, the mods
 * nested inside it, an error text, and a Java major version.
 */
package com.pelvito.checkengine.core.model;

import java.nio.file.Path;
import java.util.List;

/** Everything found in one jar: its own mods plus mods bundled inside it (JIJ). */
public record ModJar(Path file, Kind kind, List<ModInfo> mods, List<ModInfo> nestedMods, String error, int java) {

    /**
     * Sets java to 0, which stays until withJava copies the record with a major version.
     */
    public ModJar(Path file, Kind kind, List<ModInfo> mods, List<ModInfo> nestedMods, String error) {
        this(file, kind, mods, nestedMods, error, 0);
    }

    public ModJar withJava(int major) {
        return new ModJar(file, kind, mods, nestedMods, error, major);
    }

    public enum Kind {
        NEOFORGE,
        FORGE,
        FABRIC,
        LIBRARY,
        UNKNOWN,
        BROKEN
    }

    public String fileName() {
        return file.getFileName().toString();
    }
}
