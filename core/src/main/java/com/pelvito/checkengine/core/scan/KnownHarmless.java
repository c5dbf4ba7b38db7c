/*
 * Recognises log lines that are known to be harmless. Each entry pairs a mod name and a reason
 * with a regular expression, and logLine checks one line against every entry.
 */
package com.pelvito.checkengine.core.scan;

import java.util.List;
import java.util.regex.Pattern;

public final class KnownHarmless {

    public record Entry(String mod, String why, Pattern pattern) {
    }

    /* Log lines known to be harmless, each with the mod and the reason. */
    public static final List<Entry> LOG_LINES = List.of(
            new Entry("Mystical Agriculture",
                    "It makes the models for crops from other mods itself, after the game looks for them.",
                    Pattern.compile("Unable to load model: 'mysticalagriculture:item/[a-z0-9_]+_(?:essence|seeds)'")),
            new Entry("MineColonies",
                    "It names more citizen voice lines than it ships; the citizens just stay quiet.",
                    Pattern.compile("Missing sound for event: minecolonies:citizen\\.")));

    private KnownHarmless() {
    }

    public static boolean logLine(String line) {
        for (Entry e : LOG_LINES) {
            // find() matches anywhere in the line, so a timestamp or logger prefix before the
            // message still matches. The first hit ends the search.
            if (e.pattern().matcher(line).find()) return true;
        }
        return false;
    }
}
