package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.model.ModInfo;
import com.pelvito.checkengine.core.model.ModJar;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Knows about the mods that do the same job Check Engine already does on the same screen. When
 * one of them is present, the matching bit of Check Engine quiets down so the player isn't
 * reading the same help twice.
 *
 * Stepping aside can be turned off in the modules settings; then Check Engine does all of its
 * jobs as usual.
 */
public final class StepAside {
    private StepAside() {}

    /** The jobs Check Engine can step aside from. */
    public enum Feature { CRASH_LINES, COPY_FOR_HELP }

    /**
     * modIds are compared with mod ids from the report. filePrefix is compared with lowercased jar
     * names in mods/, so it must be lowercase.
     */
    record Rival(String name, Set<String> modIds, String filePrefix, Set<Feature> quiet) {}

    /**
     * What each rival takes over. "Quiet" is every job it does that Check Engine also does.
     */
    static final List<Rival> RIVALS = List.of(
            new Rival("another crash helper mod", Set.of("crash_assistant"), "crashassistant",
                    Set.of(Feature.CRASH_LINES, Feature.COPY_FOR_HELP)));

    /** True when the rival behind this feature is installed and the feature should stay quiet. */
    public static boolean quiet(Feature feature, Path gameDir, Report report) {
        // When stepping aside is turned off in the modules settings, no feature is ever quiet.
        if (!Modules.load(gameDir).stepAside()) return false;
        for (Rival r : RIVALS) {
            if (r.quiet.contains(feature) && installed(r, gameDir, report)) return true;
        }
        return false;
    }

    /** Rivals present and what each one quiets (empty when none). */
    public static List<String> active(Path gameDir, Report report) {
        List<String> out = new ArrayList<>();
        if (!Modules.load(gameDir).stepAside()) return out;
        for (Rival r : RIVALS) {
            if (!installed(r, gameDir, report)) continue;
            // Feature names are shown lowercased with spaces and sorted, for example "another
            // crash helper mod (copy for help, crash lines)".
            List<String> parts = r.quiet.stream()
                    .map(f -> f.name().toLowerCase(Locale.ROOT).replace('_', ' '))
                    .sorted().toList();
            out.add(r.name + " (" + String.join(", ", parts) + ")");
        }
        return out;
    }

    private static boolean installed(Rival r, Path gameDir, Report report) {
        // The report is checked first, nested mods included. When it has no match, the mods folder
        // is scanned anyway.
        if (report != null) {
            for (ModJar jar : report.jars()) {
                for (ModInfo m : jar.mods()) if (r.modIds.contains(m.modId())) return true;
                for (ModInfo m : jar.nestedMods()) if (r.modIds.contains(m.modId())) return true;
            }
        }
        // A missing mods folder or an I/O error counts as not installed.
        try (Stream<Path> files = Files.list(gameDir.resolve("mods"))) {
            return files.map(p -> p.getFileName().toString().toLowerCase(Locale.ROOT))
                    .anyMatch(n -> n.startsWith(r.filePrefix) && n.endsWith(".jar"));
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
