package com.pelvito.checkengine.core.scan;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Remembers the warnings shown last time in last-warnings.txt (one per line:
 * a machine key, a tab, then the warning's title) and reports the ones that
 * are gone now as fixed. The legacy last-problems.txt (titles only) is read
 * when the new file isn't there yet.
 */
public final class FixedProblems {
    public static final String FILE = "last-warnings.txt";
    public static final String LEGACY_FILE = "last-problems.txt";

    private FixedProblems() {
    }

    /** Warnings that go away on their own, so their disappearing isn't reported as fixed. */
    private static final Set<String> SELF_CLEARING = Set.of("pack-changed", "downgraded-mod", "settings-reset");

    /** The previous warnings not on the screen now (judged by machine key, so a rewording isn't a fix), then saves the current ones. */
    public static List<String> update(Path checkEngineFolder, List<Finding> worthShowing) {
        Map<String, String> now = new LinkedHashMap<>();
        Set<String> oldTitles = new LinkedHashSet<>();
        for (Finding f : worthShowing) {
            // Skipped findings are never saved, so they never come back as fixed either.
            if (SELF_CLEARING.contains(f.code())) continue;
            // Only the first title per key is kept. Several findings with one key make one line.
            now.putIfAbsent(f.key(), Wording.now(f.title()));
            // Used only for the comparison with the title-only legacy file.
            oldTitles.add(Wording.now(f.oldTitle()));
        }

        List<String> fixed = new ArrayList<>();
        Path file = checkEngineFolder.resolve(FILE);
        Path legacy = checkEngineFolder.resolve(LEGACY_FILE);
        try {
            if (Files.isRegularFile(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    int tab = line.indexOf('\t');
                    // Lines without a tab, or with an empty key, are ignored. A key still showing
                    // isn't fixed.
                    if (tab <= 0 || now.containsKey(line.substring(0, tab))) continue;
                    fixed.add(line.substring(tab + 1).strip());
                }
            } else if (Files.isRegularFile(legacy)) {
                // Legacy file without keys: compare by title, including the old
                // wording of the current warnings, so a standing one doesn't count as fixed.
                for (String line : Files.readAllLines(legacy, StandardCharsets.UTF_8)) {
                    // Old titles get the same treatment as the current ones before they are
                    // compared.
                    String old = Wording.now(line.strip());
                    if (!old.isBlank() && !oldTitles.contains(old)) fixed.add(old);
                }
            }
            Files.createDirectories(checkEngineFolder);
            List<String> lines = new ArrayList<>();
            // Tabs and newlines in a title become spaces, so each warning stays on one line and
            // its first tab stays the separator.
            now.forEach((key, title) -> lines.add(key + "\t" + title.replace('\t', ' ').replace('\n', ' ')));
            // Overwrites the last list. From now on this file is read and the legacy file is
            // ignored.
            Files.write(file, lines, StandardCharsets.UTF_8);
            return fixed;
        } catch (IOException | RuntimeException e) {
            // Any failure reports nothing as fixed, and the list may be left unsaved.
            return List.of();
        }
    }
}
