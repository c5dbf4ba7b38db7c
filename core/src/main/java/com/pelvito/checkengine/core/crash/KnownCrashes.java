package com.pelvito.checkengine.core.crash;

import com.pelvito.checkengine.core.json.Json;
import com.pelvito.checkengine.core.scan.Finding;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Matches crash logs against a library of crash signatures (resources/known-crashes.json).
 * Each entry is a set of text rules checked against the crash part of the log.
 * The triad lives in the entry: detail (what happens), fix (what to do), link (more).
 * Findings are emitted with {@code code() == "known-crash"}.
 */
public final class KnownCrashes {

    /** Check code for findings from the library. */
    public static final String CODE = "known-crash";

    /// A single crash signature.
    /// Rules: all — every string must be present; any — at least one (if specified);
    /// none — must not be present. Entry matching = all && any && !none.
    public record Entry(String id, String title, String detail, String fix,
                        List<String> all, List<String> any, List<String> none, String link) {

        /**
         * An entry with only "none" rules would otherwise match almost any log, so it is rejected
         * outright.
         */
        boolean matches(String text) {
            if (all.isEmpty() && any.isEmpty()) return false; // an entry without all/any rules never matches
            for (String s : all) if (!text.contains(s)) return false;
            // "any" is checked only when it has strings; an empty "any" list puts no limit on the
            // match.
            if (!any.isEmpty() && any.stream().noneMatch(text::contains)) return false;
            for (String s : none) if (text.contains(s)) return false;
            return true;
        }

        /// The Finding this entry produces when it matches.
        public Finding finding() {
            // Entry is a public record, so link can be null when built outside parse(); both null
            // and empty leave out the "More:" line.
            String more = link == null || link.isEmpty() ? "" : "\nMore: " + link;
            return new Finding(Finding.Severity.ERROR, CODE, "Known crash: " + title,
                    detail + "\nThis crash is in the Check Engine crash library (" + id + ")." + more,
                    fix, List.of());
        }
    }

    private static final String BUNDLED = "/com/pelvito/checkengine/core/crash/known-crashes.json";

    private static volatile KnownCrashes current;

    private final int version;
    private final List<Entry> entries;

    private KnownCrashes(int version, List<Entry> entries) {
        this.version = version;
        this.entries = entries;
    }

    public int version() { return version; }
    public List<Entry> entries() { return entries; }

    /// First matching entry for a crash log text, or null.
    public Entry match(String crashText) {
        if (crashText == null) return null;
        String crash = crashPart(crashText);
        // Entries are tried in file order and the first hit wins, so a narrower signature has to
        // come before a broader one.
        for (Entry e : entries) if (e.matches(crash)) return e;
        return null;
    }

    /// The part of a log about the crash itself: everything before the system
    /// details or the dynamic library list, without the lines indented under
    /// a "Modules:" line.
    static String crashPart(String text) {
        int cut = text.length();
        // Whichever marker comes first sets the cut, so text in those sections can't satisfy a
        // rule.
        for (String marker : new String[]{"-- System Details --", "\nDynamic libraries:"}) {
            int at = text.indexOf(marker);
            if (at >= 0 && at < cut) cut = at;
        }
        StringBuilder out = new StringBuilder(cut);
        int listIndent = -1;
        // The -1 limit keeps trailing empty lines, and each kept line gets its '\n' back, so the
        // result always ends with a newline.
        for (String line : text.substring(0, cut).split("\n", -1)) {
            int indent = line.length() - line.stripLeading().length();
            // Example: "Modules:" at indent 2, then lines at indent 4 are dropped until a line at
            // indent 2 or less. A blank line is kept and also ends the list.
            if (listIndent >= 0 && indent > listIndent && !line.isBlank()) continue;
            listIndent = line.strip().equals("Modules:") ? indent : -1;
            out.append(line).append('\n');
        }
        return out.toString();
    }

    /// The library currently in effect, loaded from the bundled resource on first use.
    public static KnownCrashes current() {
        KnownCrashes c = current;
        // Reading the volatile field once into a local means each call returns one fully built
        // library.
        if (c == null) current = c = bundled();
        return c;
    }

    /// The library shipped with the JAR (empty one if the resource is missing).
    public static KnownCrashes bundled() {
        try (InputStream in = KnownCrashes.class.getResourceAsStream(BUNDLED)) {
            if (in == null) return new KnownCrashes(0, List.of());
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (java.io.IOException | RuntimeException e) {
            // unreadable or malformed bundled resource: fall back to an empty library
            return new KnownCrashes(0, List.of());
        }
    }

    /// Parses the library JSON. Entries without an id/title/fix are skipped.
    public static KnownCrashes parse(String json) {
        Map<String, Object> root = Json.parseObject(json);
        // A missing or non-numeric "version" reads as 0, the same as the empty fallback library.
        int version = root.get("version") instanceof Number n ? n.intValue() : 0;
        List<Entry> out = new ArrayList<>();
        if (root.get("crashes") instanceof List<?> list) {
            for (Object o : list) {
                if (!(o instanceof Map<?, ?> m)) continue;
                String id = str(m.get("id")), title = str(m.get("title")), fix = str(m.get("fix"));
                // str() turns a missing or non-string value into "", so this also skips entries
                // where these fields are blank or of the wrong type.
                if (id.isEmpty() || title.isEmpty() || fix.isEmpty()) continue;
                out.add(new Entry(id, title, str(m.get("detail")), fix,
                        strings(m.get("all")), strings(m.get("any")), strings(m.get("none")), str(m.get("link"))));
            }
        }
        return new KnownCrashes(version, List.copyOf(out));
    }

    /// A short crash signature: the "Description:" line, the line right after it,
    /// plus the first five stack frames that aren't in java. or net.minecraft..
    /// Empty for null text.
    public static String signature(String crashText) {
        if (crashText == null) return "";
        String[] lines = crashText.replace("\r", "").split("\n");
        StringBuilder sb = new StringBuilder();
        int frames = 0;
        boolean afterDescription = false;
        for (String l : lines) {
            if (l.startsWith("Description: ")) { sb.append(l.strip()).append('\n'); afterDescription = true; continue; }
            if (afterDescription) {
                String s = l.strip();
                if (s.isEmpty()) continue;
                // True once anything has been added after the Description line, so only the first
                // non-empty line that follows is copied as is. A line starting with "at " is
                // always treated as a frame.
                if (sb.indexOf("\n") != sb.length() - 1 || s.startsWith("at ")) {
                    if (s.startsWith("at ") && !s.contains("at java.") && !s.contains("at net.minecraft.")) {
                        // Frames past the fifth are still counted but not added.
                        if (++frames <= 5) sb.append(s).append('\n');
                    }
                    // Scanning stops at this heading; it is only checked once the line after the
                    // description has been taken.
                    if (s.startsWith("A detailed walkthrough")) break;
                    continue;
                }
                sb.append(s).append('\n');
            }
        }
        return sb.toString().strip();
    }

    private static String str(Object o) {
        return o instanceof String s ? s.strip() : "";
    }

    private static List<String> strings(Object o) {
        if (o instanceof String s) return List.of(s);
        if (o instanceof List<?> list) {
            List<String> out = new ArrayList<>();
            // Non-strings and empty strings are dropped, since "" is contained in every text and
            // would make a rule always true.
            for (Object x : list) if (x instanceof String s && !s.isEmpty()) out.add(s);
            return List.copyOf(out);
        }
        return List.of();
    }
}
