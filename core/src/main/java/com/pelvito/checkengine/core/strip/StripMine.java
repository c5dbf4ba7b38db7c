package com.pelvito.checkengine.core.strip;

import com.pelvito.checkengine.core.crash.CrashTranslator;
import com.pelvito.checkengine.core.model.Dependency;
import com.pelvito.checkengine.core.model.ModJar;
import com.pelvito.checkengine.core.scan.JarReader;
import com.pelvito.checkengine.core.scan.ModNames;
import com.pelvito.checkengine.core.scan.PackSnapshot;
import com.pelvito.checkengine.core.scan.Report;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Strip Mine: binary-search which mod is crashing the game by switching big
 * chunks of mods off and starting it again.
 *
 * <p>It works like this:
 * <ol>
 *   <li>Switch about half the suspect mods off by renaming their jar to
 *       {@code .jar.disabled}.</li>
 *   <li>The game is started again.</li>
 *   <li>If it still crashes, the culprit is among the mods that stayed on.
 *       If it runs, the culprit is among the mods that were off.</li>
 *   <li>Repeat until one suspect is left, then switch everything back on.</li>
 * </ol>
 *
 * <p><b>Do not edit the mods folder while a search is running.</b> {@link #stop}
 * puts back the names recorded in the state file.
 */
public final class StripMine {

    public static final String STATE_FILE = "strip-mine.properties";

    /** Written by {@link #markWorked} when a test run got through startup. */
    public static final String WORKED_MARKER = "strip-mine-worked.marker";

    /** Suffix appended to a switched-off jar. */
    static final String DISABLED = ".disabled";

    /** How to unlock a CurseForge pack so Strip Mine can switch its mods. */
    public static final String UNLOCK_STEPS =
            "In the CurseForge app, click the three dots next to Play, open "
            + "Profile options and turn on \"Allow content management\".";

    /**
     * Mods that could not be switched off right away, one jar per line.
     * {@link #applyPending} tries them again.
     */
    static final String PENDING_FILE = "switch-off-pending.txt";

    public enum Status { PENDING, RUNNING, FOUND, STUCK, STOPPED }

    /** How a test run ended. */
    public enum Outcome { CRASHED, WORKED, UNKNOWN }

    /**
     * What a Strip Mine run is holding.
     *
     * @param crash      the crash being hunted, for display
     * @param startup    whether it crashes during startup
     * @param status     where the run is
     * @param round      current round (1-based)
     * @param suspects   every mod still on trial
     * @param toDisable  jar files to switch off for the current test
     * @param disabled   jar files Strip Mine has actually switched off (renamed)
     * @param roundStart when the current round's run was applied (0 = not applied yet)
     * @param startCount how many suspects the search started with
     * @param notes      plain-language log of what the search has done
     * @param keepOn     mods never switched off again, because a crash showed
     *                   they were needed
     * @param retries    how many times the current round was retried after a
     *                   different crash
     * @param roots      mod ids that failed to load in the crash the search
     *                   started from
     * @param configs    whether this search is over config files
     *                   ({@link ConfigStrip}) rather than mod jars
     */
    public record State(String crash, boolean startup, Status status, int round,
                        List<String> suspects, List<String> toDisable, List<String> disabled,
                        long roundStart, int startCount, List<String> notes,
                        List<String> keepOn, int retries, List<String> roots,
                        boolean configs) {

        /** True while there is actually something to test. */
        public boolean active() {
            return status == Status.PENDING || status == Status.RUNNING;
        }

        /** Rounds still needed to pinpoint a single suspect, worst case. */
        public int roundsLeft() {
            return suspects.size() <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(suspects.size() - 1);
        }

        /** True when the search got stuck after too many retries. */
        public boolean gaveUp() {
            return status == Status.STUCK && retries > 5;
        }

        /** The culprit, or null if the search has not closed in yet. */
        public String found() {
            return status == Status.FOUND && suspects.size() == 1 ? suspects.get(0) : null;
        }

        /** Same search with an updated status and plan. */
        State with(Status status, int round, List<String> suspects, List<String> toDisable,
                   List<String> disabled, long roundStart, List<String> notes) {
            return new State(crash, startup, status, round, suspects, toDisable, disabled,
                    roundStart, startCount, notes, keepOn, retries, roots, configs);
        }

        /** Same search with a new keep-on list and retry count. */
        State retry(List<String> keepOn, int retries) {
            return new State(crash, startup, status, round, suspects, toDisable, disabled,
                    roundStart, startCount, notes, keepOn, retries, roots, configs);
        }
    }

    private StripMine() {}

    /**
     * True when CurseForge has this pack locked against outside edits, that is
     * when minecraftinstance.json records "isUnlocked": false.
     */
    public static boolean lockedByCurseForge(Path gameDir) {
        Path record = gameDir.resolve("minecraftinstance.json");
        if (!Files.isRegularFile(record)) return false;
        try {
            String text = Files.readString(record, StandardCharsets.UTF_8);
            return java.util.regex.Pattern.compile("\"isUnlocked\"\\s*:\\s*false")
                    .matcher(text).find();
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Start a new Strip Mine on every jar in the mods folder except Check Engine
     * itself. Saves the first round's plan and, if {@code applyNow}, applies it.
     */
    public static State start(Path modsFolder, Path checkEngineFolder,
                              String crash, boolean startup, boolean applyNow) throws IOException {
        if (lockedByCurseForge(modsFolder.getParent())) {
            throw new IOException("CurseForge has this pack locked, so it would "
                    + "undo Strip Mine. " + UNLOCK_STEPS);
        }
        Map<String, ModJar> jars = readJars(modsFolder, List.of());
        List<String> suspects = new ArrayList<>();
        for (ModJar jar : jars.values()) {
            if (isCheckEngine(jar)) continue;
            suspects.add(jar.fileName());
        }
        suspects.sort(String.CASE_INSENSITIVE_ORDER);
        if (suspects.size() < 2) {
            throw new IOException("Strip Mine needs at least 2 mods to search.");
        }
        // Name the crash by what actually failed to load, when the logs say so.
        List<String> roots = new ArrayList<>(crashRoots(modsFolder.getParent()));
        if (!roots.isEmpty()) crash = String.join(", ", roots) + " failed to load";
        State s = new State(crash, startup, Status.PENDING, 1, suspects, List.of(),
                List.of(), 0L, suspects.size(), List.of(), List.of(), 0, roots, false);
        // A mod that was added or updated since the pack last worked, or that
        // the crash names, is the most likely culprit, so the first round tests
        // those when that makes a usable plan.
        Set<String> likely = likelyJars(jars, PackSnapshot.load(checkEngineFolder), roots);
        List<String> smart = smartPlan(suspects, jars, likely);
        List<String> notes = smart.isEmpty() ? List.of() : List.of("Smart start: round 1 tests the "
                + likely.size() + " mods most likely to blame (changed since the pack last worked,"
                + " or named in the crash)");
        s = s.with(Status.PENDING, 1, suspects,
                smart.isEmpty() ? plan(suspects, jars) : smart, List.of(), 0L, notes);
        save(checkEngineFolder, s);
        return applyNow ? apply(modsFolder, checkEngineFolder, s) : s;
    }

    /**
     * The mods that get switched off with {@code jar}: itself, plus every mod
     * that would lose a required dependency.
     */
    public static List<String> switchOffPlan(Path modsFolder, String jar) throws IOException {
        return new ArrayList<>(withDependents(jar, readJars(modsFolder, List.of())));
    }

    /**
     * Switch these jars off. Returns the jars it could not rename; those are
     * queued for {@link #applyPending}.
     */
    public static List<String> switchOff(Path modsFolder, List<String> jars) {
        List<String> locked = new ArrayList<>();
        for (String f : jars) {
            try {
                rename(modsFolder.resolve(f), modsFolder.resolve(f + DISABLED));
            } catch (IOException locked_) {
                locked.add(f);
            }
        }
        if (!locked.isEmpty()) addPending(modsFolder, locked);
        return locked;
    }

    private static synchronized void addPending(Path modsFolder, List<String> jars) {
        Path file = modsFolder.getParent().resolve("checkengine").resolve(PENDING_FILE);
        try {
            Set<String> all = new LinkedHashSet<>(Files.isRegularFile(file)
                    ? Files.readAllLines(file, StandardCharsets.UTF_8) : List.of());
            all.addAll(jars);
            all.removeIf(String::isBlank);
            Files.createDirectories(file.getParent());
            Files.write(file, all, StandardCharsets.UTF_8);
        } catch (IOException ignored) {}
    }

    /**
     * Cancel queued switch-offs of these jars, so {@link #applyPending} leaves them alone. The
     * queue file goes when nothing is left in it.
     */
    public static synchronized void removePending(Path modsFolder, List<String> jars) {
        Path file = modsFolder.getParent().resolve("checkengine").resolve(PENDING_FILE);
        if (!Files.isRegularFile(file)) return;
        try {
            Set<String> all = new LinkedHashSet<>(Files.readAllLines(file, StandardCharsets.UTF_8));
            all.removeAll(jars);
            all.removeIf(String::isBlank);
            if (all.isEmpty()) {
                Files.deleteIfExists(file);
            } else {
                Files.write(file, all, StandardCharsets.UTF_8);
            }
        } catch (IOException ignored) {}
    }

    /**
     * Carry out queued switch-offs that could not be made earlier. Returns what
     * still could not be done; those stay queued.
     */
    public static List<String> applyPending(Path modsFolder) {
        Path file = modsFolder.getParent().resolve("checkengine").resolve(PENDING_FILE);
        if (!Files.isRegularFile(file)) return List.of();
        List<String> still = new ArrayList<>();
        try {
            for (String f : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (f.isBlank() || !Files.exists(modsFolder.resolve(f))) continue;
                try {
                    rename(modsFolder.resolve(f), modsFolder.resolve(f + DISABLED));
                } catch (IOException stillOpen) {
                    still.add(f);
                }
            }
            if (still.isEmpty()) {
                Files.deleteIfExists(file);
            } else {
                Files.write(file, still, StandardCharsets.UTF_8);
            }
        } catch (IOException ignored) {}
        return still;
    }

    /** Stop the search and put every mod Strip Mine switched off back on. */
    public static State stop(Path modsFolder, Path checkEngineFolder) throws IOException {
        State s = load(checkEngineFolder);
        if (s == null) return null;
        restore(modsFolder, checkEngineFolder, s);
        s = s.with(Status.STOPPED, s.round(), s.suspects(), List.of(), List.of(), s.roundStart(), s.notes());
        save(checkEngineFolder, s);
        return s;
    }

    /** Remove the state file and the worked marker. The caller must have stopped the search first, or mods stay off. */
    public static void clear(Path checkEngineFolder) throws IOException {
        Files.deleteIfExists(checkEngineFolder.resolve(STATE_FILE));
        Files.deleteIfExists(checkEngineFolder.resolve(WORKED_MARKER));
    }

    /** True when a crash description reads as one that happens during startup. */
    public static boolean isStartupCrash(String description) {
        if (description == null) return true; // nothing to judge by: assume startup
        String d = description.toLowerCase();
        return d.contains("initializing game") || d.contains("loading") || d.contains("mod loading");
    }

    /** The state file, if a search is in progress. */
    public static State running(Path checkEngineFolder) {
        State s = load(checkEngineFolder);
        return s != null && s.active() ? s : null;
    }

    /** The state file, if a search has finished as found or stuck. */
    public static State finished(Path checkEngineFolder) {
        State s = load(checkEngineFolder);
        return s != null && (s.status() == Status.FOUND || s.status() == Status.STUCK) ? s : null;
    }

    /**
     * Advance the binary search after a test, using the most recent crash report
     * (and log) in the game folder. {@code override} forces a decision.
     */
    public static State advance(Path gameDir, Path modsFolder, Path checkEngineFolder,
                                Outcome override) throws IOException {
        State s = load(checkEngineFolder);
        if (s == null || !s.active()) return s;

        if (s.status() == Status.PENDING) {
            // The plan was not applied yet: apply it now.
            return apply(modsFolder, checkEngineFolder, s);
        }

        Outcome outcome = override != null ? override : outcome(gameDir, checkEngineFolder, s.roundStart());
        // A forced decision skips the evidence checks below.
        if (override == null && outcome != Outcome.WORKED && !s.configs()) {
            Path report = newestCrash(gameDir, s.roundStart());
            // The log only counts when it was written during this round.
            String log = recentLog(gameDir, s.roundStart());
            String evidence = (report != null ? read(report) : "") + "\n" + (log == null ? "" : log);
            String title = report != null ? title(read(report)) : null;
            boolean different;
            if (!s.roots().isEmpty() && outcome == Outcome.CRASHED) {
                // With known roots, the crash is the same one as long as it
                // still names one of them as failing to load.
                Set<String> now = loadingRoots(evidence);
                different = Collections.disjoint(now, s.roots());
                if (different && title == null) {
                    title = now.isEmpty() ? "no mod failed to load"
                            : String.join(", ", now) + " failed to load";
                }
            } else {
                different = title != null && !title.equals(s.crash());
            }

            // Switched-off mods the crash shows were needed.
            Set<String> learned = evidence == null ? Set.of()
                    : neededJars(evidence, modsFolder, s.disabled());
            if (!s.roots().isEmpty() && outcome == Outcome.CRASHED && !different) {
                if (!learned.isEmpty()) {
                    List<String> keep = new ArrayList<>(s.keepOn());
                    for (String j : learned) if (!keep.contains(j)) keep.add(j);
                    s = s.retry(keep, s.retries());
                }
                // the same crash: judge the round as usual
            } else if (different || !learned.isEmpty()) {
                // A different crash, or the run needed mods that were off: the
                // test ran on the wrong pack, so run the round again.
                return retry(modsFolder, checkEngineFolder, s, learned, title);
            }
        }

        if (outcome == Outcome.UNKNOWN) return s; // no evidence yet: ask again later

        Set<String> off = new HashSet<>(s.toDisable());
        List<String> next = new ArrayList<>();
        for (String f : s.suspects()) {
            // If it still crashed, the culprit was among the mods left on; if
            // it worked, the culprit was among the mods switched off.
            if ((outcome == Outcome.WORKED) == off.contains(f)) next.add(f);
        }
        List<String> notes = new ArrayList<>(s.notes());
        notes.add("Round " + s.round() + ": " + off.size() + " of " + s.suspects().size()
                + " suspects switched off, " + (outcome == Outcome.CRASHED ? "still crashed" : "no crash")
                + " -> " + next.size() + " left");

        if (next.isEmpty()) {
            // No suspect fits the outcome: keep them all.
            next = s.suspects();
        }
        if (next.size() == 1) return finish(modsFolder, checkEngineFolder, s, Status.FOUND, next, notes);

        List<String> plan = s.configs()
                ? new ArrayList<>(next.subList(0, next.size() / 2))
                : plan(next, readJars(modsFolder, s.disabled()),
                       new HashSet<>(s.keepOn()), next.size() / 2);
        if (plan.isEmpty()) return finish(modsFolder, checkEngineFolder, s, Status.STUCK, next, notes);

        State pending = s.retry(s.keepOn(), 0).with(Status.PENDING, s.round() + 1, next, plan, s.disabled(), 0L, notes);
        save(checkEngineFolder, pending);
        return apply(modsFolder, checkEngineFolder, pending);
    }

    /**
     * Jars the running round wants switched off that are still in the mods
     * folder as plain jars.
     */
    public static List<String> lockedOn(Path modsFolder, Path checkEngineFolder) {
        State s = running(checkEngineFolder);
        if (s == null) return List.of();
        List<String> out = new ArrayList<>();
        for (String f : s.toDisable()) {
            if (!s.disabled().contains(f) && Files.isRegularFile(modsFolder.resolve(f))) {
                out.add(f);
            }
        }
        return out;
    }

    /**
     * Re-plan the current round against the mods folder as it is now, and
     * apply the new plan.
     */
    public static State replan(Path modsFolder, Path checkEngineFolder) throws IOException {
        State s = load(checkEngineFolder);
        if (s == null || !s.active() || s.configs()) return s;
        List<String> plan = plan(s.suspects(), readJars(modsFolder, s.disabled()),
                new HashSet<>(s.keepOn()), s.suspects().size() / 2);
        if (plan.isEmpty()) return s;
        State pending = s.with(Status.PENDING, s.round(), s.suspects(), plan, s.disabled(), 0L, s.notes());
        save(checkEngineFolder, pending);
        return apply(modsFolder, checkEngineFolder, pending);
    }

    /** Back out of a round the crash says is not the one being hunted. */
    private static State retry(Path modsFolder, Path checkEngineFolder, State s,
                               Set<String> learned, String title) throws IOException {
        List<String> keep = new ArrayList<>(s.keepOn());
        for (String f : learned) if (!keep.contains(f)) keep.add(f);
        int tries = s.retries() + 1;
        List<String> notes = new ArrayList<>(s.notes());
        notes.add("Round " + s.round() + ": a different crash"
                + (title == null ? "" : " (" + title + ")")
                + (learned.isEmpty() ? ", trying with fewer mods off"
                   : ", keeping " + String.join(", ", learned) + " on")
                + " and running it again");

        State r = s.retry(keep, tries).with(s.status(), s.round(), s.suspects(),
                s.toDisable(), s.disabled(), s.roundStart(), notes);
        if (tries > 5) {
            return finish(modsFolder, checkEngineFolder, r, Status.STUCK, s.suspects(), notes);
        }
        Map<String, ModJar> jars = readJars(modsFolder, s.disabled());
        int target = s.suspects().size() / 2;
        if (learned.isEmpty()) target = Math.max(1, target >> tries); // back off when nothing identifies the crash
        List<String> plan = plan(s.suspects(), jars, new HashSet<>(keep), target);
        if (plan.isEmpty()) return finish(modsFolder, checkEngineFolder, r, Status.STUCK, s.suspects(), notes);
        State pending = r.with(Status.PENDING, s.round(), s.suspects(), plan, s.disabled(), 0L, notes);
        save(checkEngineFolder, pending);
        return apply(modsFolder, checkEngineFolder, pending);
    }

    // What a crash says when something it needs is missing, by class or by mod id.
    private static final java.util.regex.Pattern MISSING_CLASS =
            java.util.regex.Pattern.compile("(?:NoClassDefFoundError|ClassNotFoundException)[:\\s]+([A-Za-z0-9_$./]+)");
    private static final java.util.regex.Pattern MISSING_ID = java.util.regex.Pattern.compile(
            "Mod '([a-z0-9_.-]+)' is not available|Missing mod: ([a-z0-9_.-]+)"
            + "|Mod didn't load: ([a-z0-9_.-]+)|Outdated mod: ([a-z0-9_.-]+)"
            + "|Wrong version of ([a-z0-9_.-]+) for|Mod [a-z0-9_.-]+ requires ([a-z0-9_.-]+) "
            + "|Currently, ([a-z0-9_.-]+) is ");

    static Set<String> neededJars(String evidence, Path modsFolder, List<String> disabled) {
        Set<String> classes = new HashSet<>();
        java.util.regex.Matcher c = MISSING_CLASS.matcher(evidence);
        while (c.find()) classes.add(c.group(1).replace('.', '/') + ".class");
        Set<String> ids = new HashSet<>();
        java.util.regex.Matcher m = MISSING_ID.matcher(evidence);
        while (m.find()) {
            for (int g = 1; g <= m.groupCount(); g++) {
                if (m.group(g) != null) ids.add(m.group(g));
            }
        }

        Set<String> out = new LinkedHashSet<>();
        // Switched-off jars that provide a missing mod id or a missing class.
        for (String f : disabled) {
            Path p = modsFolder.resolve(f + DISABLED);
            if (!Files.isRegularFile(p)) continue;
            ModJar j = JarReader.read(p);
            if (j.mods().stream().anyMatch(mod -> ids.contains(mod.modId()))) {
                out.add(f);
                continue;
            }
            if (classes.isEmpty()) continue;
            try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(p.toFile())) {
                if (classes.stream().anyMatch(k -> zip.getEntry(k) != null)) out.add(f);
            } catch (IOException ignored) {}
        }
        return out;
    }

    // Lines where the loader names a mod that failed to load.
    private static final java.util.regex.Pattern ROOT = java.util.regex.Pattern.compile(
            "Failed to create mod instance\\. ModID: ([a-z0-9_.-]+)"
            + "|\\(([a-z0-9_.-]+)\\) has failed to load correctly"
            + "|\\(([a-z0-9_.-]+)\\) encountered an error"
            + "|-- Mod loading issue for: ([a-z0-9_.-]+) --");

    static Set<String> loadingRoots(String text) {
        Set<String> out = new LinkedHashSet<>();
        java.util.regex.Matcher m = ROOT.matcher(text);
        while (m.find()) {
            for (int g = 1; g <= m.groupCount(); g++) {
                if (m.group(g) != null) out.add(m.group(g));
            }
        }
        return out;
    }

    /**
     * The mods that failed to load in the newest crash, by id. Reads the logs
     * written from a minute before that crash report on, oldest first, and
     * returns the first non-empty result.
     */
    static Set<String> crashRoots(Path gameDir) {
        Path crash = newestCrash(gameDir, 0);
        if (crash == null) return Set.of();
        long when = modified(crash) - 60_000;
        Path logs = gameDir.resolve("logs");
        try (Stream<Path> files = Files.list(logs)) {
            List<Path> candidates = files
                    .filter(file -> { // skip debug logs
                        String n = file.getFileName().toString();
                        return !n.startsWith("debug")
                                && (n.equals("latest.log") || n.endsWith(".log.gz"));
                    })
                    .filter(file -> modified(file) >= when)
                    .sorted(Comparator.comparingLong(StripMine::modified))
                    .toList();
            for (Path p : candidates) {
                Set<String> roots = loadingRoots(logText(p));
                if (!roots.isEmpty()) return roots;
            }
        } catch (IOException ignored) {}
        return Set.of();
    }

    private static String logText(Path p) {
        if (!p.getFileName().toString().endsWith(".gz")) return read(p) == null ? "" : read(p);
        try (java.io.InputStream in = new java.util.zip.GZIPInputStream(Files.newInputStream(p))) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException unreadable) {
            return "";
        }
    }

    private static String read(Path p) {
        try {
            // UTF-8 as the crash screen reads it, so a crash keeps the title it started with.
            return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** The latest log, if it was written since {@code since}, or null. */
    private static String recentLog(Path gameDir, long since) {
        Path log = gameDir.resolve("logs").resolve("latest.log");
        return modified(log) >= since ? read(log) : null;
    }

    /** The title of a crash report's top finding, or null. */
    private static String title(String crashReport) {
        try {
            return CrashTranslator.translate(crashReport).findings().get(0).title();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Did this test crash? A fresh crash report is a crash; a fresh worked
     * marker means it worked; a log showing that loading failed is a crash.
     * Otherwise UNKNOWN.
     */
    static Outcome outcome(Path gameDir, Path checkEngineFolder, long roundStart) {
        if (newestCrash(gameDir, roundStart) != null) return Outcome.CRASHED;
        Path marker = checkEngineFolder.resolve(WORKED_MARKER);
        if (modified(marker) >= roundStart && Files.isRegularFile(marker)) return Outcome.WORKED;
        if (logShowsLoadingFailed(gameDir, roundStart)) return Outcome.CRASHED;
        return Outcome.UNKNOWN;
    }

    /** Phrases the log contains when loading failed. */
    private static final List<String> LOADING_FAILED = List.of(
            "Loading errors encountered",
            "Mod loading has failed",
            "ModLoadingException",
            "---- Minecraft Crash Report ----",
            "Error loading mods",
            "LoadingFailedException");

    static boolean logShowsLoadingFailed(Path gameDir, long roundStart) {
        Path log = gameDir.resolve("logs").resolve("latest.log");
        if (modified(log) < roundStart) return false;
        try {
            String text = Files.readString(log, StandardCharsets.ISO_8859_1);
            return LOADING_FAILED.stream().anyMatch(text::contains);
        } catch (IOException e) {
            return false;
        }
    }

    static Path newestCrash(Path gameDir, long since) {
        Path dir = gameDir.resolve("crash-reports");
        if (!Files.isDirectory(dir)) return null;
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.getFileName().toString().endsWith(".txt"))
                    .filter(p -> modified(p) >= since)
                    .max(Comparator.comparingLong(StripMine::modified))
                    .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    /** Title of the newest crash report after {@code since}, or null. */
    public static String crashTitle(Path gameDir, long since) {
        Path p = newestCrash(gameDir, since);
        if (p == null) return null;
        try {
            return CrashTranslator.translate(Files.readString(p, StandardCharsets.UTF_8))
                    .findings().get(0).title();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A crash title with the mod ids in it given the names the mods folder has for them. */
    public static String crashWithNames(String crash, Path modsFolder) {
        try {
            List<ModJar> jars = new ArrayList<>(readJars(modsFolder, List.of()).values());
            return ModNames.of(new Report(jars, null, null, List.of())).title(crash);
        } catch (IOException | RuntimeException e) {
            // Without the jars the title keeps its ids.
            return crash;
        }
    }

    /** Record that a test survived startup. */
    public static void markWorked(Path checkEngineFolder) {
        try {
            Files.createDirectories(checkEngineFolder);
            Files.writeString(checkEngineFolder.resolve(WORKED_MARKER),
                    Long.toString(System.currentTimeMillis()));
        } catch (IOException ignored) {
            // No marker: the outcome stays unknown unless a crash shows up.
        }
    }

    /**
     * Decide which mods to switch off: about half the suspects, each taken
     * together with the mods that need it.
     */
    static List<String> plan(List<String> suspects, Map<String, ModJar> jars) {
        return plan(suspects, jars, Set.of(), suspects.size() / 2);
    }

    static List<String> plan(List<String> suspects, Map<String, ModJar> jars,
                             Set<String> keepOn, int target) {
        Map<String, Set<String>> closure = new HashMap<>();
        for (String s : suspects) {
            Set<String> c = withDependents(s, jars);
            // Never switch off a mod that must stay on, or anything taking one with it.
            if (c.stream().noneMatch(keepOn::contains)) closure.put(s, c);
        }
        Set<String> suspectSet = new HashSet<>(suspects);
        // Sizes count suspects only; smallest groups first.
        List<String> order = new ArrayList<>(closure.keySet());
        order.sort(Comparator.<String>comparingInt(s -> tested(closure.get(s), suspectSet))
                .thenComparing(String.CASE_INSENSITIVE_ORDER));

        Set<String> off = new LinkedHashSet<>();
        for (String s : order) {
            if (tested(off, suspectSet) >= target) break;
            if (off.contains(s)) continue;
            Set<String> next = new LinkedHashSet<>(off);
            next.addAll(closure.get(s));
            // Never switch off every suspect: such a test tells the search nothing.
            if (tested(next, suspectSet) >= suspects.size()) continue;
            off = next;
        }
        return tested(off, suspectSet) == 0 ? List.of() : new ArrayList<>(off);
    }

    /**
     * The mods most likely to blame: ones changed or added since the pack last
     * worked, and ones the crash names as failing to load.
     */
    static Set<String> likelyJars(Map<String, ModJar> jars, PackSnapshot lastGood, List<String> roots) {
        Set<String> out = new LinkedHashSet<>();
        for (ModJar j : jars.values()) {
            if (isCheckEngine(j)) continue;
            boolean changed = lastGood != null && j.mods().stream().anyMatch(m -> {
                PackSnapshot.Entry old = lastGood.mods().get(m.modId());
                return old == null || !Objects.equals(old.version(), m.version());
            });
            if (!changed && !ids(j).stream().anyMatch(roots::contains)) continue;
            out.add(j.fileName());
        }
        return out;
    }

    /**
     * The first round's plan built from the likely mods, or empty when that
     * would test no suspect or more than half of them.
     */
    static List<String> smartPlan(List<String> suspects, Map<String, ModJar> jars, Set<String> likely) {
        Set<String> suspectSet = new HashSet<>(suspects);
        Set<String> off = new LinkedHashSet<>();
        for (String f : likely) {
            if (suspectSet.contains(f)) off.addAll(withDependents(f, jars));
        }
        int n = tested(off, suspectSet);
        return n == 0 || n > suspects.size() / 2 ? List.of() : new ArrayList<>(off);
    }

    private static int tested(Set<String> off, Set<String> suspects) {
        int n = 0;
        for (String f : off) {
            if (suspects.contains(f)) n++;
        }
        return n;
    }

    /**
     * Everything that would be disabled together with {@code jar}: itself plus,
     * transitively, every mod that would lose a required dependency, including
     * dependencies that are only provided nested inside a switched-off jar.
     * Check Engine is never pulled in.
     */
    static Set<String> withDependents(String jar, Map<String, ModJar> jars) {
        Set<String> out = new LinkedHashSet<>(List.of(jar));
        boolean changed = true;
        while (changed) {
            changed = false;
            Set<String> offReal = new HashSet<>();
            Set<String> offPacked = new HashSet<>();
            for (String f : out) {
                ModJar j = jars.get(f);
                if (j == null) continue;
                j.mods().forEach(m -> offReal.add(m.modId()));
                j.nestedMods().forEach(m -> offPacked.add(m.modId()));
            }
            offPacked.removeAll(offReal); // ids also switched off as loose mods count as loose
            // Recomputed each pass: the set of mods still on shrinks as jars are pulled in.
            Set<String> onReal = new HashSet<>();
            Set<String> onAny = new HashSet<>();
            for (ModJar j : jars.values()) {
                if (out.contains(j.fileName())) continue;
                j.mods().forEach(m -> onReal.add(m.modId()));
                onAny.addAll(ids(j));
            }
            for (ModJar j : jars.values()) {
                if (out.contains(j.fileName()) || isCheckEngine(j)) continue;
                boolean needs = j.mods().stream()
                        .flatMap(m -> m.dependencies().stream())
                        // Only required dependencies pull a mod in.
                        .filter(d -> d.type() == Dependency.Type.REQUIRED)
                        .anyMatch(d -> offReal.contains(d.modId()) && !onReal.contains(d.modId())
                                    || offPacked.contains(d.modId()) && !onAny.contains(d.modId()));
                if (needs) { out.add(j.fileName()); changed = true; }
            }
        }
        return out;
    }

    /**
     * Carry out the plan: switch back on what the plan no longer needs, switch
     * the listed mods off, and remember exactly which were switched off, saving
     * after each switch-off so {@link #stop} can undo a partial apply. A rename
     * that fails is logged and skipped.
     */
    static State apply(Path modsFolder, Path checkEngineFolder, State s) throws IOException {
        if (s.configs()) return ConfigStrip.apply(modsFolder.getParent(), checkEngineFolder, s);
        Set<String> want = new LinkedHashSet<>(s.toDisable());
        List<String> nowOff = new ArrayList<>();
        for (String f : s.disabled()) {
            if (want.contains(f)) { nowOff.add(f); continue; }
            try {
                rename(modsFolder.resolve(f + DISABLED), modsFolder.resolve(f));
            } catch (IOException locked) {
                nowOff.add(f);
                StripMineHelper.log(checkEngineFolder,
                        "couldn't switch " + f + " back on yet: " + locked);
            }
        }
        for (String f : want) {
            if (nowOff.contains(f)) continue;
            Path jar = modsFolder.resolve(f);
            if (!Files.isRegularFile(jar)) continue;
            try {
                rename(jar, modsFolder.resolve(f + DISABLED));
            } catch (IOException locked) {
                StripMineHelper.log(checkEngineFolder,
                        "couldn't rename " + f + " (in use), the loader skips it: " + locked);
                continue;
            }
            nowOff.add(f);
            save(checkEngineFolder, s.with(Status.PENDING, s.round(), s.suspects(),
                    s.toDisable(), nowOff, 0L, s.notes()));
        }
        State running = s.with(Status.RUNNING, s.round(), s.suspects(), s.toDisable(), nowOff,
                System.currentTimeMillis(), s.notes());
        save(checkEngineFolder, running);
        return running;
    }

    private static State finish(Path modsFolder, Path checkEngineFolder, State s,
                                Status status, List<String> left, List<String> notes) throws IOException {
        restore(modsFolder, checkEngineFolder, s);
        State done = s.with(status, s.round(), left, List.of(), List.of(), s.roundStart(), notes);
        save(checkEngineFolder, done);
        return done;
    }

    /** Switch every mod or config Strip Mine turned off back on. */
    private static void restore(Path modsFolder, Path checkEngineFolder, State s) throws IOException {
        if (s.configs()) {
            for (String f : s.disabled()) {
                ConfigStrip.putBack(modsFolder.getParent(), checkEngineFolder, f);
            }
            return;
        }
        restore(modsFolder, s.disabled());
    }

    /** Switch every jar on the disabled list back on. */
    private static void restore(Path modsFolder, List<String> disabled) throws IOException {
        for (String f : disabled) {
            Path off = modsFolder.resolve(f + DISABLED);
            if (Files.isRegularFile(off)) rename(off, modsFolder.resolve(f));
        }
    }

    /**
     * Rename only when the source exists and the destination is free, so an
     * existing file is never overwritten.
     */
    static void rename(Path from, Path to) throws IOException {
        if (!Files.exists(from) || Files.exists(to)) return;
        Files.move(from, to);
    }

    /**
     * Read every jar in the mods folder, keyed by file name, plus the jars in
     * {@code ours} that Strip Mine has switched off.
     */
    static Map<String, ModJar> readJars(Path modsFolder, List<String> ours) throws IOException {
        Map<String, ModJar> out = new HashMap<>();
        try (Stream<Path> files = Files.list(modsFolder)) {
            for (Path p : files
                    .filter(f -> f.getFileName().toString().toLowerCase().endsWith(".jar"))
                    .toList()) {
                out.put(p.getFileName().toString(), JarReader.read(p));
            }
        }
        // Jars we switched off sit on disk as .disabled, so the listing above
        // does not find them. Add any of ours that are not already included.
        for (String jarName : ours) {
            Path p = modsFolder.resolve(jarName + DISABLED);
            if (Files.isRegularFile(p) && !out.containsKey(jarName)) {
                ModJar j = JarReader.read(p);
                // Recorded under the plain jar path, so its file name matches the key.
                out.put(jarName, new ModJar(modsFolder.resolve(jarName), j.kind(),
                        j.mods(), j.nestedMods(), j.error()));
            }
        }
        return out;
    }

    private static Set<String> ids(ModJar j) {
        Set<String> out = new HashSet<>();
        j.mods().forEach(m -> out.add(m.modId()));
        j.nestedMods().forEach(m -> out.add(m.modId()));
        return out;
    }

    /** True if this jar is Check Engine itself, which is never a suspect. */
    static boolean isCheckEngine(ModJar j) {
        return ids(j).contains("checkengine") || j.fileName().toLowerCase()
                .startsWith("checkengine");
    }

    private static long modified(Path p) {
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            return 0L;
        }
    }

    // --- persistence (Java properties; UTF-8; one value per line) ---

    /** Load the current search, or null if there is none or the file is unusable. */
    public static State load(Path checkEngineFolder) {
        Path file = checkEngineFolder.resolve(STATE_FILE);
        if (!Files.isRegularFile(file)) return null;
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
            return new State(
                    p.getProperty("crash", ""),
                    Boolean.parseBoolean(p.getProperty("startup", "true")),
                    Status.valueOf(p.getProperty("status")),
                    Integer.parseInt(p.getProperty("round", "1")),
                    list(p, "suspects"),
                    list(p, "to_disable"),
                    list(p, "disabled"),
                    Long.parseLong(p.getProperty("round_start", "0")),
                    Integer.parseInt(p.getProperty("start_count", "0")),
                    list(p, "notes"),
                    list(p, "keep_on"),
                    Integer.parseInt(p.getProperty("retries", "0")),
                    list(p, "roots"),
                    Boolean.parseBoolean(p.getProperty("configs", "false")));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static void save(Path checkEngineFolder, State s) throws IOException {
        Properties p = new Properties();
        p.setProperty("crash", s.crash() == null ? "" : s.crash());
        p.setProperty("startup", Boolean.toString(s.startup()));
        p.setProperty("status", s.status().name());
        p.setProperty("round", Integer.toString(s.round()));
        p.setProperty("suspects", String.join("\n", s.suspects()));
        p.setProperty("to_disable", String.join("\n", s.toDisable()));
        p.setProperty("disabled", String.join("\n", s.disabled()));
        p.setProperty("round_start", Long.toString(s.roundStart()));
        p.setProperty("start_count", Integer.toString(s.startCount()));
        p.setProperty("notes", String.join("\n", s.notes()));
        p.setProperty("keep_on", String.join("\n", s.keepOn()));
        p.setProperty("retries", Integer.toString(s.retries()));
        p.setProperty("configs", Boolean.toString(s.configs()));
        p.setProperty("roots", String.join("\n", s.roots()));

        Files.createDirectories(checkEngineFolder);
        Path tmp = checkEngineFolder.resolve(STATE_FILE + ".tmp");
        try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            p.store(out, "Check Engine Strip Mine: which mods are switched off right now. "
                    + "Don't edit; run 'Check Pack.bat' or use the in-game button to stop and put everything back.");
        }
        Files.move(tmp, checkEngineFolder.resolve(STATE_FILE), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    // Lists are stored newline-separated, which survives names containing commas.
    private static List<String> list(Properties p, String key) {
        String v = p.getProperty(key, "");
        return v.isEmpty() ? List.of() : new ArrayList<>(Arrays.asList(v.split("\n")));
    }
}
