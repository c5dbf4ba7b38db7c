package com.pelvito.checkengine.core.scan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A small set of mod pairs that don't work well together. Each entry names both sides by mod id
 * and states in plain words what goes wrong and the fix. Some fixes are a small "bridge" mod
 * rather than dropping a side; those are named in the fix text.
 */
public final class BadPairs {

    /**
     * The finding code shared by every pair, so all of them can be grouped or filtered together.
     */
    public static final String CODE = "bad-mod-pair";

    /**
     * fixedBy: mod ids of the bridge add-on that resolves it, if any. fixedByName: words that all
     * appear in the display name of a mod that resolves it, if any.
     */
    record Pair(Finding.Severity severity, List<String> a, List<String> b, List<String> fixedBy,
                List<String> fixedByName, String title, String why, String fix) {}

    /**
     * Findings come out in this list order. Within a side, ids are tried in order, so the first
     * one installed is the one named.
     */
    static final List<Pair> PAIRS = List.of(
            new Pair(Finding.Severity.WARNING,
                    List.of("optifine"), List.of("create"),
                    List.of(), List.of(),
                    "OptiFine and Create",
                    "Create's moving machines and OptiFine don't get along: blocks can turn into flat colors, and players can fall through moving contraptions.",
                    "Use Embeddium or Sodium with Oculus or Iris instead of OptiFine."),
            new Pair(Finding.Severity.WARNING,
                    List.of("bettercombat"), List.of("epicfight"),
                    List.of("combateventfix"),
                    // or by name: a mod whose display name mentions both sides.
                    List.of("better combat", "epic fight"),
                    "Better Combat and Epic Fight",
                    "Both take over how weapons swing, so attacks can break, miss or play the wrong animation.",
                    "Keep one, or add an add-on made to join them (search \"Better Combat Epic Fight compat\")."),
            new Pair(Finding.Severity.INFO,
                    List.of("create"), List.of("iris", "oculus"),
                    List.of("colorwheel", "irisflw", "ocuwheel"),
                    List.of(),
                    "Create with shaders",
                    "With a shader pack on, Create's machines and contraptions can look wrong or slow the game down.",
                    "Add Colorwheel (or Iris & Oculus Flywheel Compat on older Create) so shaders and Create work together."));

    private BadPairs() {}

    /**
     * At most one finding per pair. An empty map gives an empty list.
     */
    public static List<Finding> check(Map<String, SameJob.Installed> installed) {
        List<Finding> out = new ArrayList<>();
        for (Pair p : PAIRS) {
            // Null when no id of that side is installed. For example, with both iris and oculus
            // present, iris is the one reported.
            String a = first(p.a(), installed);
            String b = first(p.b(), installed);
            // Past this line both ids are keys of installed, so the get calls below return an
            // entry.
            if (a == null || b == null) continue;
            // Both sides coming from the same jar are one mod, not a conflict.
            if (installed.get(a).jar().equals(installed.get(b).jar())) continue;
            // Skip if a known bridge add-on is present; it resolves the pair.
            if (p.fixedBy().stream().anyMatch(installed::containsKey)) continue;
            // Or, if an installed mod's display name contains every one of the fixedByName words.
            if (!p.fixedByName().isEmpty() && installed.values().stream().anyMatch(m -> {
                // The fixedByName words are lower case, so the name is lowered to match.
                // Locale.ROOT keeps this from depending on the user's language settings.
                String name = m.name().toLowerCase(Locale.ROOT);
                return p.fixedByName().stream().allMatch(name::contains);
            })) continue;
            // The about key uses the ids actually found, for example "create+oculus", not the
            // whole side lists.
            out.add(new Finding(p.severity(), CODE, p.title(), p.why(), p.fix(),
                    List.of(installed.get(a).jar(), installed.get(b).jar())).about(a + "+" + b));
        }
        return out;
    }

    /**
     * Null when none of the ids is installed.
     */
    private static String first(List<String> ids, Map<String, SameJob.Installed> installed) {
        return ids.stream().filter(installed::containsKey).findFirst().orElse(null);
    }
}
