package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.PropertiesFile;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Remembers how long recent launches took, so a launch that is clearly slower than usual
 *  can be pointed out, together with what changed in the pack since then.
 *  Launches with big pack changes, and the first one, are not used for comparison. */
public final class LaunchHistory {

    static final String FILE = "launch-history.properties";

    /** The list of all mods seen on the last registered launch. */
    static final String MODS_FILE = "launch-history-mods.properties";

    /** How many recent launches are kept. */
    static final int KEEP = 10;

    /** A launch with this many changes or more is not compared. */
    static final int BIG_CHANGE = 3;

    /** Fewest fair launches needed for a usual time. */
    static final int MIN_USUAL = 3;

    /** Fewest fair earlier launches needed before the last one is called slower. */
    static final int MIN_SLOWER = 5;

    /** How many milliseconds more count as clearly slower... */
    static final long SLOWER_MS = 20_000;

    /** ...and by what share of the usual time. */
    static final double SLOWER_SHARE = 0.25;

    public record Launch(String when, long ms, int changes, String changed, boolean first) {

        /** May this launch be used for the usual time? Not the first one, nor one with many changes. */
        boolean fair() {
            // A launch with BIG_CHANGE changes or more is never fair.
            return !first && changes < BIG_CHANGE;
        }
    }

    /** The last start took {@code lastMs}, against a usual {@code usualMs}. */
    public record Slower(long lastMs, long usualMs, String changedSince) {

        /**
         * Negative when the last start was faster; both texts clamp it to 0.
         */
        public long extraMs() {
            return lastMs - usualMs;
        }

        public String text() {
            String s = "Started " + StartupTimes.secs(Math.max(0, extraMs())) + " slower than usual.";
            return changedSince.isEmpty() ? s : s + " Changed since then: " + changedSince + ".";
        }

        /** Shorter text for a toast. */
        public String toastText() {
            String t = StartupTimes.secs(Math.max(0, extraMs()));
            String s = "Started " + t.substring(0, t.length() - 1) + " s slower than usual";
            return changedSince.isEmpty() ? s : s + " (changed since then: " + changedSince + ")";
        }
    }

    private LaunchHistory() {
    }

    /** Adds a launch to the history. {@code mods} is the current list of all mods.
     *
     *  @return the whole history, as written. */
    public static List<Launch> record(Path folder, PackSnapshot mods, long ms, String when)
            throws IOException {
        List<Launch> all = new ArrayList<>(load(folder));
        // Compared with the mods of the last registered launch.
        PackSnapshot before = PackSnapshot.load(folder, MODS_FILE);
        int count = 0;
        String changed = "";
        if (before != null) {
            Changes c = before.changesTo(mods);
            // Minecraft and the loader don't count as pack changes.
            List<Changes.Change> list = c.changes().stream()
                    .filter(x -> !x.id().equals("minecraft") && !x.id().equals("loader"))
                    .toList();
            count = list.size();
            changed = summary(list);
        }
        all.add(new Launch(when, ms, count, changed, before == null));
        while (all.size() > KEEP) all.remove(0);
        save(folder, all);
        // The history is saved before the mod list; if this save fails, the next launch is
        // compared with the older list.
        mods.save(folder, MODS_FILE);
        return all;
    }

    /** The first change in words, and "+N more" for the rest. */
    static String summary(List<Changes.Change> changes) {
        if (changes.isEmpty()) return "";
        Changes.Change c = changes.get(0);
        String first = switch (c.type()) {
            case ADDED -> "added " + c.name();
            case REMOVED -> "removed " + c.name();
            case UPDATED -> (c.downgrade() ? "went back a version: " : "updated ") + c.name();
            case CONFIG -> "changed " + c.name();
        };
        // Four changes, say, give "added X +3 more".
        return changes.size() == 1 ? first : first + " +" + (changes.size() - 1) + " more";
    }

    /** All known launches, oldest first. An empty list if there is no file yet. */
    public static List<Launch> load(Path folder) {
        Path file = folder.resolve(FILE);
        List<Launch> out = new ArrayList<>();
        if (!Files.isRegularFile(file)) return out;
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException e) {
            return out;
        }
        // Entries are read from 0 up and stop at the first missing index; an entry with a bad
        // number is skipped without stopping.
        for (int i = 0; p.containsKey(i + ".ms"); i++) {
            try {
                out.add(new Launch(p.getProperty(i + ".when", "?"),
                        Long.parseLong(p.getProperty(i + ".ms")),
                        Integer.parseInt(p.getProperty(i + ".changes", "0")),
                        p.getProperty(i + ".changed", ""),
                        Boolean.parseBoolean(p.getProperty(i + ".first", "false"))));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    private static void save(Path folder, List<Launch> all) throws IOException {
        Properties p = new Properties();
        // Carries over the key of the slowdown already shown, so recording a launch doesn't show
        // it again.
        p.setProperty("noticed", noticed(folder));   // keeps what was already shown
        for (int i = 0; i < all.size(); i++) {
            Launch l = all.get(i);
            p.setProperty(i + ".when", l.when());
            p.setProperty(i + ".ms", Long.toString(l.ms()));
            p.setProperty(i + ".changes", Integer.toString(l.changes()));
            p.setProperty(i + ".changed", l.changed());
            p.setProperty(i + ".first", Boolean.toString(l.first()));
        }
        Files.createDirectories(folder);
        try (Writer out = Files.newBufferedWriter(folder.resolve(FILE), StandardCharsets.UTF_8)) {
            PropertiesFile.store(p, out,
                    "Check Engine: how long the last launches took to start (newest last)");
        }
    }

    /** Median over the fair launches, or -1 if there are too few. */
    public static long usual(List<Launch> launches) {
        List<Long> times = new ArrayList<>(launches.stream()
                .filter(Launch::fair).map(Launch::ms).toList());
        // -1 with fewer than MIN_USUAL fair launches; clearlySlower treats that as never slower.
        if (times.size() < MIN_USUAL) return -1;
        times.sort(null);
        int n = times.size();
        // Even count: mean of the middle two, rounded down; 40 000, 50 000, 60 000 and 70 000 ms
        // give 55 000.
        return n % 2 == 1 ? times.get(n / 2)
                : (times.get(n / 2 - 1) + times.get(n / 2)) / 2;
    }

    /** Clearly slower: both many milliseconds more and a good share more than usual. */
    public static boolean clearlySlower(long ms, long usual) {
        // Both must hold: with usual 60 000 the bound is 80 000 (20 s more, above the 75 000
        // share); with usual 100 000 it is 125 000 (the share).
        return usual > 0 && ms - usual >= SLOWER_MS && ms >= usual * (1 + SLOWER_SHARE);
    }

    /** The last start compared with the usual, or null if it wasn't clearly slower or
     *  there are too few fair launches to compare with. */
    public static Slower slower(List<Launch> launches) {
        if (launches.size() < 2) return null;
        Launch last = launches.get(launches.size() - 1);
        List<Launch> before = launches.subList(0, launches.size() - 1);
        // Needs five fair earlier launches, more than usual itself asks for.
        if (before.stream().filter(Launch::fair).count() < MIN_SLOWER) return null;
        long usual = usual(before);
        if (!clearlySlower(last.ms(), usual)) return null;
        // Where this slowdown began: the first launch after the last one that was not that slow.
        int from = 0;
        // Walks back from the newest earlier launch; if all of them were slow too, from stays 0.
        for (int i = before.size() - 1; i >= 0; i--) {
            if (!clearlySlower(before.get(i).ms(), usual)) {
                from = i + 1;
                break;
            }
        }
        // Names the first change since then; "more" counts all the other changes.
        List<String> parts = new ArrayList<>();
        int count = 0;
        // Includes the last launch itself.
        for (Launch l : launches.subList(from, launches.size())) {
            if (l.changed().isEmpty()) continue;
            // Only the first change keeps its name; its own "+N more" is dropped and recounted
            // from all changes: "added A +1 more" (2) then "removed B" (1) gives "added A +2
            // more".
            if (parts.isEmpty()) parts.add(l.changed().replaceAll(" \\+\\d+ more$", ""));
            count += l.changes();
        }
        String changed = parts.isEmpty() ? ""
                : count > 1 ? parts.get(0) + " +" + (count - 1) + " more" : parts.get(0);
        return new Slower(last.ms(), usual, changed);
    }

    /** Like {@link #slower}, but returns each slowdown only once: a key for it is remembered,
     *  and a new key (a new slowdown or a change since) is shown again. */
    public static Slower noticeOnce(Path folder) {
        List<Launch> all = load(folder);
        Slower s = slower(all);
        // With no slowdown the stored key is reset to empty, so a later slowdown shows even if its
        // key matches an earlier one.
        String key = s == null ? "" : key(all);
        if (key.equals(noticed(folder))) return null;
        try {
            // Rebuilt from the file as it is, so the launch entries are kept; if writing fails the
            // same slowdown is shown again next time.
            Properties p = props(folder);
            p.setProperty("noticed", key);
            try (Writer out = Files.newBufferedWriter(folder.resolve(FILE), StandardCharsets.UTF_8)) {
                PropertiesFile.store(p, out, "Check Engine: how long the last launches took to start (newest last)");
            }
        } catch (IOException ignored) {
        }
        return s;
    }

    /** When the slowdown began, plus each later launch with changes. */
    private static String key(List<Launch> all) {
        // Only called with a slowdown, so usual here is above 0 and at least six launches exist.
        long usual = usual(all.subList(0, all.size() - 1));
        int start = all.size() - 1;
        while (start > 0 && clearlySlower(all.get(start - 1).ms(), usual)) start--;
        StringBuilder sb = new StringBuilder(all.get(start).when());
        for (Launch l : all.subList(start + 1, all.size())) {
            // Each later launch with changes adds its time, so a new change makes the slowdown
            // show again, e.g. "t3+t5".
            if (l.changes() > 0) sb.append('+').append(l.when());
        }
        return sb.toString();
    }

    private static String noticed(Path folder) {
        return props(folder).getProperty("noticed", "");
    }

    /**
     * A missing or unreadable file gives empty Properties.
     */
    private static Properties props(Path folder) {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(folder.resolve(FILE), StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException ignored) {
        }
        return p;
    }
}
