package com.pelvito.checkengine.core.crash;

import com.pelvito.checkengine.core.model.Dependency;
import com.pelvito.checkengine.core.model.ModInfo;
import com.pelvito.checkengine.core.model.ModJar;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.ModNames;
import com.pelvito.checkengine.core.scan.Report;
import com.pelvito.checkengine.core.text.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Not-ready crashes: the main finding names a missing library, and this lists
 * the mods of the report that require it.
 */
public final class NotReady {

    private NotReady() {}

    /**
     * The missing library named by a "not-ready" main finding, or null.
     */
    public static String library(Finding main) {
        // For a "not-ready" finding, subject() is the id of the missing library.
        return main != null && main.is("not-ready") ? main.subject() : null;
    }

    /** The names of the mods of the report that declare {@code library} as required, skipping the library itself. */
    public static List<String> needing(Report report, String library) {
        if (report == null || library == null) return List.of();
        // keyed by lower-cased name plus mod id, so that two mods sharing a
        // display name are both listed; sorted by name.
        Map<String, String> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (ModJar jar : report.jars()) {
            for (ModInfo mod : jar.mods()) {
                // A library never appears as needing itself.
                if (mod.modId().equals(library)) continue;
                for (Dependency d : mod.dependencies()) {
                    if (d.type() == Dependency.Type.REQUIRED && library.equals(d.modId())) {
                        String name = mod.displayName() == null || mod.displayName().isBlank()
                                ? mod.modId() : mod.displayName().strip();
                        out.putIfAbsent(name.toLowerCase(Locale.ROOT) + "\0" + mod.modId(), name);
                        // One entry per mod, even if it declares the same required dependency more
                        // than once.
                        break;
                    }
                }
            }
        }
        // The result follows the TreeMap order: by name, ignoring case, then by mod id.
        return new ArrayList<>(out.values());
    }

    /**
     * Arguments: missing library, needing count, name list. Wording lives in the bundle.
     * Null when no mod needs the library.
     */
    public static String line(String library, List<String> needing) {
        if (needing == null || needing.isEmpty()) return null;
        // Bundle arguments: {0} the library, {1} how many mods need it, {2} their names joined by
        // ", ".
        return Lang.get("crash.not_ready.needing", library, needing.size(), String.join(", ", needing));
    }

    /** The line straight from the report. */
    public static String line(Finding main, Report report) {
        String lib = library(main);
        return lib == null ? null : line(lib, needing(report, lib));
    }

    /**
     * The line naming the library by its shown name; falls back to the raw id
     * when no names are given.
     */
    public static String line(Finding main, Report report, ModNames names) {
        String lib = library(main);
        // Only the displayed name changes; the mods are still looked up by the raw library id.
        return lib == null ? null : line(names == null ? lib : names.shown(lib), needing(report, lib));
    }
}
