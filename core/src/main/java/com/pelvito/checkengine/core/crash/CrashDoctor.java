package com.pelvito.checkengine.core.crash;

import com.pelvito.checkengine.core.model.ModInfo;
import com.pelvito.checkengine.core.model.ModJar;
import com.pelvito.checkengine.core.scan.Changes;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.GoodLaunch;
import com.pelvito.checkengine.core.scan.HelpBundle;
import com.pelvito.checkengine.core.scan.HiddenDependencies;
import com.pelvito.checkengine.core.scan.ModNames;
import com.pelvito.checkengine.core.scan.PackSnapshot;
import com.pelvito.checkengine.core.scan.Report;
import com.pelvito.checkengine.core.version.ModVersion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Finds the game's crash files, the newest one explained, and how it stands against the last
 * launch that worked.
 */
public final class CrashDoctor {

    /** Where {@link LastCrash#save} writes the full explanation. */
    static final String EXPLAINED = "crash-explained.txt";
    static final String LOG_COPY = "crash-game-log.txt";
    static final String REPORT_COPY = "crash-report-copy.txt";

    private CrashDoctor() {}

    /** Crash reports in crash-reports/, and the JVM's fatal-error logs, which it writes into the game folder. */
    public static List<Path> crashFiles(Path gameDir) {
        List<Path> out = new ArrayList<>();
        list(gameDir.resolve("crash-reports"), n -> n.endsWith(".txt"), out);
        list(gameDir, n -> n.startsWith("hs_err_pid") && n.endsWith(".log"), out);
        return out;
    }

    private static void list(Path folder, Predicate<String> name, List<Path> out) {
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> s = Files.list(folder)) {
            s.filter(p -> name.test(p.getFileName().toString()) && Files.isRegularFile(p)).forEach(out::add);
        } catch (IOException unreadable) {
            // A folder that can't be listed holds no crash we can read.
        }
    }

    /** The most recently written of {@link #crashFiles}, or null when there is none. */
    public static Path newestFile(Path gameDir) {
        return crashFiles(gameDir).stream().max(Comparator.comparingLong(CrashDoctor::modified)).orElse(null);
    }

    /** The newest crash file, explained; null when there is none or it can't be read. */
    public static LastCrash latest(Path gameDir) {
        Path newest = newestFile(gameDir);
        if (newest == null) return null;
        String text;
        try {
            // Decoded by hand, so a broken byte reads as a replacement character instead of failing.
            text = new String(Files.readAllBytes(newest), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
        // The translator's class lookups read this game's mods.
        HiddenDependencies.useGame(gameDir);
        long at = modified(newest);
        Path ce = gameDir.resolve("checkengine");
        boolean before = beforeInstall(ce, at);
        return new LastCrash(newest, at, text, CrashTranslator.translate(text), before,
                before ? null : changes(ce, at));
    }

    /** Whether a crash file is newer than the last launch that worked; with none on record, whether there is any. */
    public static boolean crashedSinceItWorked(Path gameDir, Path ce) {
        long worked = stamp(ce.resolve(PackSnapshot.FILE));
        return crashFiles(gameDir).stream().anyMatch(f -> modified(f) > worked);
    }

    /** Whether a launch reached the title screen after this crash: the last good one or the one now pending. */
    public static boolean startedFineSince(Path ce, LastCrash crash) {
        if (crash == null) return false;
        return stamp(ce.resolve(PackSnapshot.FILE)) > crash.at
                || stamp(GoodLaunch.pending(ce).resolve(PackSnapshot.FILE)) > crash.at;
    }

    /** Changes when a crash file comes or goes: the modified times of the two folders that hold them. */
    public static long crashFolderStamp(Path gameDir) {
        return modified(gameDir.resolve("crash-reports")) * 31 + modified(gameDir);
    }

    /** The game log that mentions the crash, cleaned of names and addresses, in the Check Engine folder; null without one. */
    public static Path saveLog(Path gameDir, LastCrash crash, Path ce, String playerName) throws IOException {
        String log = GameLog.forCrash(gameDir, crash.file());
        if (log == null) return null;
        return write(ce, LOG_COPY, HelpBundle.Redactor.forGame(gameDir, playerName).apply(log));
    }

    /** A cleaned copy of the crash file itself, in the Check Engine folder. */
    public static Path saveReportCopy(LastCrash crash, Path ce, String playerName) throws IOException {
        return write(ce, REPORT_COPY, HelpBundle.Redactor.forGame(ce.toAbsolutePath().getParent(), playerName)
                .apply(crash.text));
    }

    private static Path write(Path ce, String name, String text) throws IOException {
        Files.createDirectories(ce);
        return Files.writeString(ce.resolve(name), text, StandardCharsets.UTF_8);
    }

    /**
     * A crash from before Check Engine was there: no launch it recorded started before it, and
     * its folder was made after it (a folder it can't read counts as made now).
     */
    static boolean beforeInstall(Path ce, long crashAt) {
        for (Path record : List.of(ce.resolve(PackSnapshot.FILE), GoodLaunch.pending(ce).resolve(PackSnapshot.FILE),
                ce.resolve(GoodLaunch.CRASHED), ce.resolve(GoodLaunch.UNFINISHED))) {
            long s = stamp(record);
            if (s >= 0 && s <= crashAt) return false;
        }
        try {
            return Files.readAttributes(ce, BasicFileAttributes.class).creationTime().toMillis() > crashAt;
        } catch (IOException | RuntimeException e) {
            return true;
        }
    }

    /**
     * What changed from the last launch that worked to the launch that crashed, when both are on
     * record and the good one came first; else null.
     */
    static Changes changes(Path ce, long crashAt) {
        long worked = stamp(ce.resolve(PackSnapshot.FILE));
        long crashed = stamp(ce.resolve(GoodLaunch.CRASHED));
        if (worked < 0 || worked > crashAt || crashed < worked || crashed > crashAt) return null;
        PackSnapshot good = PackSnapshot.load(ce);
        PackSnapshot then = PackSnapshot.load(ce, GoodLaunch.CRASHED);
        return good == null || then == null ? null : good.changesTo(then);
    }

    /** A launch record's start in epoch milliseconds, -1 when there is none. */
    private static long stamp(Path snapshot) {
        if (!Files.isRegularFile(snapshot)) return -1;
        try {
            return PackSnapshot.startedAt(snapshot);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private static long modified(Path p) {
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    /** One crash file and what Check Engine makes of it. Immutable; {@link #withChanges} makes a copy. */
    public static final class LastCrash {
        private final Path file;
        private final long at;
        private final String text;
        private final CrashTranslator.Explanation explained;
        private final boolean beforeInstall;
        private final Changes changes;

        LastCrash(Path file, long at, String text, CrashTranslator.Explanation explained,
                  boolean beforeInstall, Changes changes) {
            this.file = file;
            this.at = at;
            this.text = text;
            this.explained = explained;
            this.beforeInstall = beforeInstall;
            this.changes = changes;
        }

        public Path file() { return file; }

        /** When the file was written, as local ISO date-time. */
        public String when() {
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(at), ZoneId.systemDefault()).withNano(0).toString();
        }

        public CrashTranslator.Explanation explained() { return explained; }

        public Finding main() { return explained.findings().get(0); }

        /** The main finding with the mods' names. */
        public Finding main(ModNames names) { return names.show(main(), blamed()); }

        /** The other findings, with the mods' names. */
        public List<Finding> others(ModNames names) {
            List<Finding> all = explained.findings();
            return all.subList(1, all.size()).stream().map(f -> names.show(f, blamed())).toList();
        }

        public CrashTranslator.Confidence confidence() { return explained.confidence(); }

        public boolean sure() { return confidence() == CrashTranslator.Confidence.SURE; }

        /** A named suspect without a sure answer. */
        public boolean lead() {
            return !sure() && confidence() != CrashTranslator.Confidence.NOT_SURE && headline() != null;
        }

        /** The mod the answer names first, or null. */
        public String headline() {
            return explained.suspects().isEmpty() ? null : explained.suspects().get(0).id();
        }

        /** Whether the named mod was in the crash's mod list and isn't installed any more. */
        public boolean headlineGone(Report report) {
            String id = headline();
            return id != null && report != null && CrashTranslator.modListCount(text, id) > 0 && installed(report, id) == null;
        }

        /**
         * The module the crash happened inside, never called its cause; failing a frame that names
         * its module, the top mod in the stack by its jar. Null when it can't be told.
         */
        public String culprit() {
            String c = CrashLines.culprit(text);
            if (c != null || NativeCrash.isNativeCrash(text)) return c;
            List<String> stack = CrashRules.stackMods(CrashTranslator.tidy(text).split("\n"), 0, true);
            return stack.isEmpty() ? null : stack.get(0);
        }

        public String culprit(ModNames names) {
            String c = culprit();
            return c == null ? null : names.shown(c);
        }

        /** The ids of all suspects. */
        public Collection<String> blamed() {
            return explained.suspects().stream().map(CrashTranslator.Suspect::id).toList();
        }

        /** The suspects after the first that the main title doesn't already name. */
        public List<CrashTranslator.Suspect> otherSuspects(ModNames names) {
            String title = main(names).title();
            return explained.suspects().stream().skip(1)
                    .filter(s -> !title.contains(names.shown(s.id()))).toList();
        }

        public List<CrashLines.KeyLine> keyLines() { return CrashLines.pick(text); }

        /** The names the crash report's mod list gives the mods this crash speaks of. */
        public Map<String, String> reportNames() {
            Set<String> ids = new LinkedHashSet<>(blamed());
            ids.addAll(main().mods());
            if (main().subject() != null) ids.add(main().subject());
            if (culprit() != null) ids.add(culprit());
            return CrashLines.namesInReport(text, ids);
        }

        public boolean beforeInstall() { return beforeInstall; }

        public Changes changes() { return changes; }

        public LastCrash withChanges(Changes changes) {
            return new LastCrash(file, at, text, explained, beforeInstall, changes);
        }

        /**
         * The named mod's removal or update since the crash, going by the crash report's mod list
         * and the scan; null when it is unchanged or the answer isn't sure.
         */
        public Changes.Change since(Report report) {
            String id = headline();
            if (!sure() || id == null || report == null) return null;
            String then = CrashLines.versionInReport(text, id);
            if (then == null) return null;
            ModInfo now = installed(report, id);
            String name = CrashLines.namesInReport(text, List.of(id)).getOrDefault(id, id);
            if (now == null) return new Changes.Change(Changes.Type.REMOVED, id, name, null, then, null, false);
            if (then.equals(now.version())) return null;
            return new Changes.Change(Changes.Type.UPDATED, id, now.name(), null, then, now.version(),
                    ModVersion.parse(now.version()).compareTo(ModVersion.parse(then)) < 0);
        }

        /** {title, text} for the toast saying a later change took care of the crash; null without one. */
        public String[] sinceToast(Changes.Change since) {
            if (since == null) return null;
            return new String[]{"Check Engine", since.type() == Changes.Type.REMOVED
                    ? "The last crash was in " + since.name() + ", which is gone from the modpack now"
                    : "The last crash was in " + since.name() + ", which has changed since ("
                      + since.from() + " → " + since.to() + ")"};
        }

        /** Check Engine's full explanation of this crash in a text file in its folder. */
        public Path save(Path ce) throws IOException {
            Finding main = main();
            StringBuilder sb = new StringBuilder("Check Engine's explanation of ").append(file.getFileName())
                    .append(" (").append(when()).append(")\n\n");
            sb.append(main.title()).append("\nHow sure: ").append(confidence().word()).append('\n');
            if (main.detail() != null) sb.append('\n').append(main.detail()).append('\n');
            if (main.fix() != null) sb.append("\nFix: ").append(main.fix()).append('\n');
            if (!explained.suspects().isEmpty()) {
                sb.append("\nSuspects:\n");
                for (CrashTranslator.Suspect s : explained.suspects())
                    sb.append("  - ").append(s.label()).append(": ").append(s.reason()).append('\n');
            }
            List<Finding> others = explained.findings().subList(1, explained.findings().size());
            if (!others.isEmpty()) {
                sb.append("\nAlso in the crash report:\n");
                for (Finding f : others) sb.append("  - ").append(f.title()).append('\n');
            }
            if (!beforeInstall && changes != null && !changes.isEmpty()) {
                sb.append("\nChanged since it last worked").append(changes.when() == null ? "" : " (" + changes.when() + ")")
                        .append(":\n");
                for (String line : changes.summary().split("\n")) sb.append("  ").append(line).append('\n');
            }
            List<CrashLines.KeyLine> lines = keyLines();
            if (!lines.isEmpty()) {
                sb.append("\nKey lines of the report:\n");
                for (CrashLines.KeyLine k : lines) sb.append("  ").append(k.text()).append('\n');
            }
            return write(ce, EXPLAINED, HelpBundle.Redactor.forGame(ce.toAbsolutePath().getParent(), null).apply(sb.toString()));
        }

        /** The installed mod (own or bundled) with this id, or null. */
        private static ModInfo installed(Report report, String id) {
            for (ModJar jar : report.jars())
                for (ModInfo m : Stream.concat(jar.mods().stream(), jar.nestedMods().stream()).toList())
                    if (id.equals(m.modId())) return m;
            return null;
        }
    }
}
