package com.pelvito.checkengine.core.crash;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The few crash report lines worth showing: the description, the failure messages, the last
 * "Caused by" and the first mod frame, with the line naming the culprit marked.
 */
public final class CrashLines {

    /**
     * culprit is true for at most one line: the one naming the crash's culprit.
     */
    public record KeyLine(String text, boolean culprit) {}


    /**
     * Cap on lines added through addLine. The Description line and the line after it are added
     * directly, ahead of the rest.
     */
    public static final int MAX = 6;

    /** Longer key lines are cut to this many characters. */
    private static final int MAX_CHARS = 200;

    /**
     * Mod ids here are lowercase letters, digits, '_', '.' and '-'.
     */
    private static final Pattern LOADING_ISSUE = Pattern.compile("^-- Mod loading issue for: ([a-z0-9_.-]+) --");
    private static final Pattern FAILED_LINE = Pattern.compile("^- .+ \\(([a-z0-9_.-]+)\\) has failed to load correctly");

    private CrashLines() {}

    /**
     * Picks key lines from a crash report by their prefixes, stopping at the system details,
     * and marks the one naming the culprit. Native crash logs are handled separately. Empty if
     * the report is null or blank.
     */
    public static List<KeyLine> pick(String trace) {
        if (trace == null || trace.isBlank()) return List.of();
        if (NativeCrash.isNativeCrash(trace)) return pickNative(trace);
        // Tidied first so the prefix checks below see the cleaned lines.
        String[] lines = CrashTranslator.tidy(trace).split("\n");
        List<String> picked = new ArrayList<>();
        String culpritFrame = null;
        String culpritException = null;
        List<String> failures = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.strip();
            // Only the first Description counts, because after it picked is no longer empty.
            if (trimmed.startsWith("Description: ") && picked.isEmpty()) {
                // The next non-blank line carries the error text.
                picked.add(trimmed);
                for (int j = i + 1; j < lines.length; j++) {
                    if (!lines[j].isBlank()) { picked.add(lines[j].strip()); break; }
                }
            } else if (trimmed.startsWith("Failure message: ") && failures.size() < 3) {
                // At most three failure messages are kept. Lines with a Check Engine clue are
                // skipped and don't count toward the three.
                if (!trimmed.contains("Check Engine clue:")) {
                    failures.add(trimmed.substring("Failure message: ".length()));
                }
            } else if (trimmed.startsWith("Caused by: ")) {
                // Each "Caused by" replaces the one before, so the last one in the report is kept.
                culpritException = trimmed;
            } else if (culpritFrame == null && trimmed.startsWith("at ")) {
                Matcher frame = CrashTranslator.FRAME_MOD.matcher(line);
                if (frame.find() && isMod(frame.group(1))) culpritFrame = trimmed;
            }
            // Checked after the line is handled, so nothing from the system details section onward
            // is picked.
            if (trimmed.startsWith("-- System Details --")) break;
        }
        // Order after the description: failures, then the cause, then the mod frame. Whatever no
        // longer fits in MAX is lost.
        for (String failure : failures) addLine(picked, failure);
        if (culpritException != null) addLine(picked, culpritException);
        if (culpritFrame != null) addLine(picked, culpritFrame);
        return mark(picked, culprit(trace));
    }

    /** A native crash's key lines: the crash kind, the JVM version, and the problematic frame. */
    private static List<KeyLine> pickNative(String log) {
        var picked = new ArrayList<String>();
        String problem = null;
        String[] lines = log.replace("\r", "").split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].strip();
            if (!line.startsWith("#")) continue;
            // Matches signal lines of a native crash, such as "#  SIGSEGV ..." or "#
            // EXCEPTION_...".
            if (line.matches("#\\s+(EXCEPTION_\\w+|SIG[A-Z]+).*")) {
                addLine(picked, line);
            } else if (line.startsWith("# JRE version")) {
                addLine(picked, line);
            } else if (line.startsWith("# Problematic frame:") && i + 1 < lines.length && lines[i + 1].strip().length() > 2) {
                problem = lines[i + 1].strip();
                addLine(picked, problem);
            }
        }
        var out = new ArrayList<KeyLine>();
        for (String line : picked) out.add(new KeyLine(line, line.equals(problem)));
        return out;
    }

    /** Same lines with nothing marked. */
    public static List<KeyLine> unmarked(List<KeyLine> lines) {
        // Marked lines are copied with the flag cleared; all others are reused as they are.
        return lines.stream().map(line -> line.culprit() ? new KeyLine(line.text(), false) : line).toList();
    }

    /**
     * The mod of the first stack frame that belongs to a mod; failing that, the first mod named
     * by a "Mod loading issue" or "has failed to load correctly" line (never Check Engine itself);
     * else null. Native crashes name no one.
     */
    public static String culprit(String trace) {
        if (trace == null || NativeCrash.isNativeCrash(trace)) return null;
        String loadingIssue = null;
        for (String line : CrashTranslator.tidy(trace).split("\n")) {
            if (line.strip().startsWith("-- System Details --")) break;
            Matcher frame = CrashTranslator.FRAME_MOD.matcher(line);
            // A mod frame returns at once, even when a loading-issue line came earlier. Loading
            // issues are only remembered as a fallback.
            if (frame.find() && isMod(frame.group(1))) return frame.group(1);
            Matcher issue = LOADING_ISSUE.matcher(line.strip());
            // Only the first loading-issue or failed-to-load id is kept.
            if (loadingIssue == null && issue.find() && !issue.group(1).equals("checkengine")) loadingIssue = issue.group(1);
            Matcher failLine = FAILED_LINE.matcher(line.strip());
            if (loadingIssue == null && failLine.find() && !failLine.group(1).equals("checkengine")) loadingIssue = failLine.group(1);
        }
        return loadingIssue;
    }

    /**
     * Mod names from the report's mod table rows ({@code |Mod Name|modid|Version|...}) for the
     * given ids, where the name differs from the id.
     */
    public static Map<String, String> namesInReport(String report, Collection<String> ids) {
        var out = new LinkedHashMap<String, String>();
        if (report == null || ids == null || ids.isEmpty()) return out;
        for (String line : report.split("\n")) {
            if (!line.contains("|")) continue;
            // A row "|Name|id|Version|" splits into an empty cols[0], then name, id and version,
            // hence at least four columns.
            String[] cols = line.split("\\|");
            if (cols.length < 4) continue;
            String id = cols[2].strip();
            String name = cols[1].strip();
            // putIfAbsent keeps the first row for an id.
            if (ids.contains(id) && !name.isEmpty() && !name.equalsIgnoreCase(id)) out.putIfAbsent(id, name);
        }
        return out;
    }

    /** The version a crash report's mod table prints for this id, or null if the table isn't here. */
    public static String versionInReport(String report, String id) {
        if (report == null || id == null) return null;
        for (String line : report.split("\n")) {
            if (!line.contains("|")) continue;
            String[] cols = line.split("\\|");
            if (cols.length >= 4 && cols[2].strip().equals(id)) return cols[3].strip();
        }
        return null;
    }

    /** A frame's module is a mod if it has no dot and isn't on the list of non-culprits. */
    private static boolean isMod(String name) {
        // A dotted name is a package or library module, not a mod id.
        return !name.contains(".") && !CrashTranslator.NOT_CULPRITS.contains(name);
    }

    private static void addLine(List<String> picked, String line) {
        // Drops a trailing "{xx:...}" or "{}" tag.
        line = line.replaceFirst("\\s*\\{[a-z]{2}:[^}]*}\\s*$", "").replaceFirst("\\s*\\{}\\s*$", "");
        // Duplicates are found after the tag is stripped, so lines differing only by tag collapse
        // to one.
        if (picked.size() < MAX && !picked.contains(line)) picked.add(line);
    }

    /**
     * Marks the last frame line in the culprit's code, or else the first line naming the culprit,
     * and cuts long lines.
     */
    private static List<KeyLine> mark(List<String> picked, String culprit) {
        int frame = -1;
        if (culprit != null) {
            // Prefers the last "at " line in the culprit's jar ("culprit@"). Otherwise the first
            // line with the culprit as a whole word.
            for (int i = picked.size() - 1; i >= 0 && frame < 0; i--)
                if (picked.get(i).startsWith("at ") && picked.get(i).contains(culprit + "@")) frame = i;
            for (int i = 0; i < picked.size() && frame < 0; i++)
                if (picked.get(i).matches(".*(?<![a-z0-9_])" + java.util.regex.Pattern.quote(culprit) + "(?![a-z0-9_]).*")) frame = i;
        }
        var out = new java.util.ArrayList<KeyLine>();
        for (int i = 0; i < picked.size(); i++) {
            String text = picked.get(i);
            // 197 characters plus "..." gives exactly MAX_CHARS.
            if (text.length() > MAX_CHARS) text = text.substring(0, MAX_CHARS - 3) + "...";
            out.add(new KeyLine(text, i == frame));
        }
        return out;
    }

}
