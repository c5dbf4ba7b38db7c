package com.pelvito.checkengine.core.scan;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * What changed in the pack since a launch that worked: mods added, removed and updated, the
 * Minecraft and loader versions (ids "minecraft" and "loader") and config files.
 */
public final class Changes {

    public enum Type { ADDED, REMOVED, UPDATED, CONFIG }

    /**
     * One change. ADDED: {@code to} is the version, {@code file} the new jar. REMOVED: {@code from}
     * is the version, {@code file} the old jar. UPDATED: {@code from} to {@code to}, {@code file}
     * the new jar. CONFIG: {@code name} is the game-relative path, {@code to} is "added",
     * "changed" or "removed".
     */
    public record Change(Type type, String id, String name, String file, String from, String to,
                         boolean downgrade) {
    }

    /** Most config files a summary names before "and N more". */
    static final int MAX_CONFIGS = 5;

    private final String since;
    private final List<Change> changes;

    /** {@code since} is the ISO local date-time of the launch compared against, or null. */
    public Changes(String since, List<Change> changes) {
        this.since = since;
        this.changes = List.copyOf(changes);
    }

    public String since() {
        return since;
    }

    /** {@link #since()} as "yyyy-MM-dd HH:mm", or null without a readable time. */
    public String when() {
        if (since == null) return null;
        try {
            return LocalDateTime.parse(since).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    public List<Change> changes() {
        return changes;
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    /**
     * One line per mod, game or loader change, in list order ("Updated Sodium 0.5.8 → 0.5.11",
     * "Rolled back ...", "Added ...", "Removed ...", "Minecraft 1.20.1 → 1.21.1"), then one
     * "Configs: a, b (added), c (removed), and N more" line, the form UpdateNotes reads back.
     * Empty without changes.
     */
    public String summary() {
        List<String> lines = new ArrayList<>();
        List<String> configs = new ArrayList<>();
        for (Change c : changes) {
            switch (c.type()) {
                case ADDED -> lines.add(join("Added", c.name(), c.to()));
                case REMOVED -> lines.add(join("Removed", c.name(), c.from()));
                case UPDATED -> {
                    // The game and the loader go by their name alone.
                    boolean game = c.id().equals("minecraft") || c.id().equals("loader");
                    String what = game ? c.name() : join(c.downgrade() ? "Rolled back" : "Updated", c.name(), null);
                    lines.add(join(what, c.from(), null) + (c.to() == null ? "" : " → " + c.to()));
                }
                case CONFIG -> configs.add(c.name()
                        + (c.to() == null || c.to().equals("changed") ? "" : " (" + c.to() + ")"));
            }
        }
        if (!configs.isEmpty()) {
            List<String> parts = new ArrayList<>(configs.subList(0, Math.min(MAX_CONFIGS, configs.size())));
            if (configs.size() > MAX_CONFIGS) parts.add("and " + (configs.size() - MAX_CONFIGS) + " more");
            lines.add("Configs: " + String.join(", ", parts));
        }
        return String.join("\n", lines);
    }

    /** The non-null parts, space-separated. */
    private static String join(String a, String b, String c) {
        StringBuilder sb = new StringBuilder(a);
        if (b != null) sb.append(' ').append(b);
        if (c != null) sb.append(' ').append(c);
        return sb.toString();
    }
}
