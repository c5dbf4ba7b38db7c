package com.pelvito.checkengine.core.scan;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Update notes from the pack snapshots and the pack's journal: mod changes since the last
 * release plus a count of changed config files.
 */
public final class UpdateNotes {
    private UpdateNotes() {}

    /** File name of the last released snapshot. */
    public static final String BASELINE = "notes-baseline.properties";

    /** Fewest mod changes worth listing for players. */
    public static final int PLAYER_MIN_CHANGES = 3;

    /**
     * Markdown since the last release snapshot, or null when either snapshot is missing. Reads
     * entirely from the checkengine folder.
     */
    public static String write(Path checkEngineFolder) {
        PackSnapshot now = PackSnapshot.load(checkEngineFolder);
        PackSnapshot then = PackSnapshot.load(checkEngineFolder, BASELINE);
        // The notes need both the current snapshot and the released baseline.
        if (now == null || then == null) return null;
        Changes changes = then.changesTo(now);

        // Check Engine's own changes are left out of the notes.
        List<Changes.Change> mods = changes.changes().stream()
                .filter(c -> !c.id().equals("checkengine"))
                .toList();

        // The heading carries today's date, not the snapshot time.
        StringBuilder sb = new StringBuilder("## Update " + LocalDate.now() + "\n");
        section(sb, "New mods", mods, Changes.Type.ADDED, false);
        // UPDATED entries are split by the downgrade flag, so each one lands in either Updated or
        // Rolled back.
        section(sb, "Updated", mods, Changes.Type.UPDATED, false);
        section(sb, "Rolled back", mods, Changes.Type.UPDATED, true);
        section(sb, "Removed", mods, Changes.Type.REMOVED, false);

        int configs = configsChangedSince(checkEngineFolder, then.time());
        if (configs > 0) {
            sb.append("\n### Tweaks\n- ").append(configs).append(" config file")
                    .append(configs == 1 ? "" : "s").append(" changed\n");
        }
        if (mods.isEmpty() && configs == 0) {
            sb.append("\nNo mod changes since the last update.\n");
        }
        return sb.toString();
    }

    /**
     * The mod-level changes worth showing players, without config changes; empty below
     * {@link #PLAYER_MIN_CHANGES}.
     */
    public static List<Changes.Change> forPlayers(Changes changes) {
        if (changes == null) return List.of();
        List<Changes.Change> mods = changes.changes().stream()
                .filter(c -> c.type() != Changes.Type.CONFIG
                        && !c.id().equals("checkengine"))
                .toList();
        // For example, two mod changes return an empty list, so players see nothing.
        return mods.size() >= PLAYER_MIN_CHANGES ? mods : List.of();
    }

    /** Record this manifest as the last released pack: the baseline the next update diffs against. */
    public static void markReleased(Path checkEngineFolder) throws java.io.IOException {
        // Overwrites any earlier baseline, so later notes diff against this pack.
        PackSnapshot now = PackSnapshot.load(checkEngineFolder);
        if (now == null) throw new java.io.IOException("The modpack hasn't started with Check Engine installed yet.");
        now.save(checkEngineFolder, BASELINE);
    }

    private static void section(StringBuilder sb, String title, List<Changes.Change> mods,
                                Changes.Type type, boolean downgrades) {
        List<Changes.Change> list = mods.stream()
                .filter(c -> c.type() == type && c.downgrade() == downgrades)
                .sorted((a, b) -> a.name().compareToIgnoreCase(b.name()))
                .toList();
        if (list.isEmpty()) return;
        sb.append("\n### ").append(title).append('\n');
        for (Changes.Change c : list) {
            sb.append("- ").append(c.name());
            // Removed entries show only the name.
            switch (type) {
                case ADDED -> sb.append(' ').append(c.to());
                case UPDATED -> sb.append(' ').append(c.from()).append(" → ").append(c.to());
                default -> { }
            }
            sb.append('\n');
        }
    }

    /**
     * How many different config files the journal logged a change for after {@code since}: the
     * journal lists them under {@code Configs:} per start, and an "and N more" entry counts as N
     * files.
     */
    static int configsChangedSince(Path checkEngineFolder, String since) {
        String journal;
        try {
            journal = PackJournal.read(checkEngineFolder);
        } catch (java.io.IOException e) {
            return 0;
        }
        if (journal == null) return 0;
        // Session headings are compared to since as strings, with T turned into a space. This
        // gives time order only while both use the same fixed-width layout. A null since counts
        // every session, and only sessions strictly after it count.
        String cut = since == null ? "" : since.replace('T', ' ');
        Set<String> files = new HashSet<>();
        String when = null;
        for (String line : journal.split("\r?\n")) {
            if (line.startsWith("== ") && line.endsWith(" ==")) {
                when = line.substring(3, line.length() - 3);
            } else if (line.startsWith("Configs: ") && when != null && when.compareTo(cut) > 0) {
                for (String part : line.substring("Configs: ".length()).split(", ")) {
                    if (part.startsWith("and ") && part.endsWith(" more")) {
                        try {
                            int more = Integer.parseInt(part.substring(4, part.length() - 5).strip());
                            // Files hidden behind "and N more" can't be named, so each one gets a
                            // key unique to its session. Two sessions with "and 3 more" count 6,
                            // even if they were the same files.
                            for (int i = 0; i < more; i++) files.add(when + "#" + i);
                        } catch (NumberFormatException ignored) {
                            // unreadable count: counts nothing
                        }
                    } else {
                        // A trailing parenthesised note is removed, so the same file logged in
                        // several sessions counts once.
                        files.add(part.replaceAll(" \\(.*\\)$", ""));
                    }
                }
            }
        }
        return files.size();
    }

    /**
     * The whole journal rendered as a changelog, or null without a journal. Anything before the
     * first dated session is replaced by our own heading.
     */
    public static String fromJournal(Path checkEngineFolder) throws java.io.IOException {
        String journal = PackJournal.read(checkEngineFolder);
        if (journal == null) return null;
        int start = journal.indexOf("\n== ");
        return "## Changes so far (from the modpack journal)\n"
                + (start < 0 ? journal : journal.substring(start + 1));
    }

    /** Writes the notes to a dated file in the checkengine folder and returns its path. */
    public static Path save(Path checkEngineFolder, String notes) throws IOException {
        // A second save on the same day overwrites that day's file.
        Path out = checkEngineFolder.resolve("update-notes-" + LocalDate.now() + ".md");
        Files.createDirectories(checkEngineFolder);
        Files.writeString(out, notes, StandardCharsets.UTF_8);
        return out;
    }

}
