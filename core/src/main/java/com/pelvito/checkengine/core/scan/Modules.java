package com.pelvito.checkengine.core.scan;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * What the pack author has switched off in config/checkengine-pack.properties.
 *
 * <p>Every part is on unless its key says off. Keys the file does not understand are listed by name.
 */
public final class Modules {

    /**
     * key is the property name in the file; what is the text shown beside it in reportBlock.
     */
    public enum Part {
        IGNITION("ignition", "windows before the game loads, startup warnings"),
        MECHANIC("mechanic", "the crash screen"),
        PIT_PASS("pit_pass", "server join help"),
        MISFIRE("misfire", "the search for the bad mod"),
        SCRAPYARD("scrapyard", "warnings before a world loses a mod"),
        PIT_CREW("pit_crew", "modpack maker scans, update notes");

        final String key;
        final String what;

        Part(String key, String what) {
            this.key = key;
            this.what = what;
        }

        public String key() {
            return key;
        }
    }

    /** Understood keys other than the part switches. Any other key is reported as not understood. */
    static final Set<String> OTHER_KEYS =
            Set.of(
                    "pack_name",
                    "support_link",
                    "recommended_ram",
                    "quiet",
                    "hide_warnings",
                    "title_button",
                    "title_button_pos",
                    "go_back_configs",
                    "mode",
                    "step_aside");

    /** A part defaults ON when its key is absent. */
    private final Set<Part> off;

    private final boolean stepAside;
    private final boolean modpackMode;
    private final List<String> unknown;

    private Modules(Set<Part> off, boolean stepAside, boolean modpackMode, List<String> unknown) {
        this.off = off;
        this.stepAside = stepAside;
        this.modpackMode = modpackMode;
        this.unknown = unknown;
    }

    public static Modules load(Path gameDir) {
        // No folder means empty settings: every part on, step_aside on, normal mode.
        Properties props = gameDir == null ? new Properties() : PackInfo.settings(gameDir);
        Set<Part> off = EnumSet.noneOf(Part.class);
        for (Part p : Part.values()) {
            // Only an OFF spelling switches a part off; a missing or other value leaves it on.
            if (isOff(props.getProperty(p.key))) {
                off.add(p);
            }
        }
        List<String> unknown = new ArrayList<>();
        for (String key : props.stringPropertyNames()) {
            boolean known = OTHER_KEYS.contains(key);
            for (Part p : Part.values()) {
                // Keys match exactly, case included, so "Mechanic" is reported as not understood.
                known |= p.key.equals(key);
            }
            if (!known) {
                unknown.add(key);
            }
        }
        // Sorted so the list reads the same on every load.
        unknown.sort(null);
        // step_aside stays on unless its value is an OFF spelling.
        return new Modules(off, !isOff(props.getProperty("step_aside")), isModpackMode(props), List.copyOf(unknown));
    }

    public boolean on(Part part) {
        return !off.contains(part);
    }

    public boolean stepAside() {
        return stepAside;
    }

    public boolean modpackMode() {
        return modpackMode;
    }

    public List<String> unknownKeys() {
        return unknown;
    }

    /** Only the spellings that mean OFF; any other value, such as "maybe", leaves a part on. */
    static boolean isOff(String value) {
        if (value == null) {
            return false;
        }
        return switch (value.strip().toLowerCase(Locale.ROOT)) {
            case "false", "off", "no", "0" -> true;
            default -> false;
        };
    }

    /** Only ON states recognized. */
    static boolean isOn(String value) {
        if (value == null) {
            return false;
        }
        return switch (value.strip().toLowerCase(Locale.ROOT)) {
            case "true", "on", "yes", "1" -> true;
            default -> false;
        };
    }

    /** Whether mode is set to "modpack", ignoring case and surrounding spaces. */
    static boolean isModpackMode(Properties props) {
        // A missing mode reads as "", which is normal mode.
        return "modpack".equalsIgnoreCase(props.getProperty("mode", "").strip());
    }

    /**
     * The block for the report's header: the state of each part, the mode, step_aside when off, what this load stepped
     * aside for, and any keys not understood.
     */
    public String reportBlock(List<String> steppedAside) {
        StringBuilder sb = new StringBuilder("Switches in effect (config/checkengine-pack.properties):\n");
        for (Part p : Part.values()) {
            sb.append("  ")
                    .append(p.key)
                    .append(": ")
                    .append(on(p) ? "on" : "OFF, set in the file")
                    .append(" (")
                    .append(p.what)
                    .append(")\n");
        }
        sb.append("  mode: ")
                .append(modpackMode ? "modpack (players only see what stops the game, and crashes)" : "normal")
                .append('\n');
        // step_aside is listed only when switched off.
        if (!stepAside) {
            sb.append("  step_aside: false\n");
        }
        // steppedAside must not be null.
        steppedAside.forEach(s -> sb.append("  stepping aside for ").append(s).append('\n'));
        if (!unknown.isEmpty()) {
            sb.append("  not understood, check the spelling: ")
                    .append(String.join(", ", unknown))
                    .append('\n');
        }
        // A blank line ends the block.
        return sb.append('\n').toString();
    }
}
