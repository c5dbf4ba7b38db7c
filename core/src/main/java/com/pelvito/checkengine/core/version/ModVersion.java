package com.pelvito.checkengine.core.version;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A mod's version for ordering. Any text is accepted: it is split into numbers and words, numbers
 * compare as numbers (1.10 after 1.9), missing parts count as 0 (1.0 equals 1.0.0), and
 * pre-release words come before the release (1.0-beta before 1.0). Build data after '+' is left
 * out.
 */
public final class ModVersion implements Comparable<ModVersion> {

    private static final Pattern PART = Pattern.compile("\\d+|[a-zA-Z]+");

    /** Words ordered before a release; any other word ranks after "rc" and before the release. */
    private static final List<String> PRE = List.of("snapshot", "alpha", "a", "beta", "b", "milestone", "m",
            "pre", "rc", "cr");

    /** Words that mean the release itself. */
    private static final List<String> RELEASE = List.of("final", "release", "ga", "v");

    private final String text;
    private final List<Object> parts;

    private ModVersion(String text, List<Object> parts) {
        this.text = text;
        this.parts = parts;
    }

    /** Never throws: null and text without numbers give a version too. */
    public static ModVersion parse(String text) {
        String s = text == null ? "" : text.strip();
        int plus = s.indexOf('+');
        String main = plus > 0 ? s.substring(0, plus) : s;
        List<Object> parts = new ArrayList<>();
        Matcher m = PART.matcher(main);
        while (m.find()) {
            String p = m.group();
            if (Character.isDigit(p.charAt(0))) {
                parts.add(new BigInteger(p));
            } else if (!RELEASE.contains(p.toLowerCase(Locale.ROOT))) {
                parts.add(p.toLowerCase(Locale.ROOT));
            }
        }
        return new ModVersion(s, parts);
    }

    @Override
    public int compareTo(ModVersion o) {
        int n = Math.max(parts.size(), o.parts.size());
        for (int i = 0; i < n; i++) {
            int c = compare(i < parts.size() ? parts.get(i) : null, i < o.parts.size() ? o.parts.get(i) : null);
            if (c != 0) return c;
        }
        return 0;
    }

    /** null is a missing part: 0 against a number, the release against a word. */
    private static int compare(Object a, Object b) {
        if (a instanceof BigInteger x && b instanceof BigInteger y) return x.compareTo(y);
        if (a instanceof String x && b instanceof String y) {
            int c = Integer.compare(rank(x), rank(y));
            return c != 0 ? c : x.compareTo(y);
        }
        if (a == null) return -compare(b, null);
        if (b == null) return a instanceof BigInteger x ? x.signum() : -1;
        // A number after a word part comes later: 1.0.1 after 1.0-beta.
        return a instanceof BigInteger ? 1 : -1;
    }

    private static int rank(String word) {
        int i = PRE.indexOf(word);
        return i < 0 ? PRE.size() : i;
    }

    /**
     * Whether the version lies in the Maven range: "[1,2)", "(,1.0]", "[1.20.1]", several joined
     * by commas. "*", a blank range and a plain version (a wish, not a limit) take any version,
     * and so does a range or version that can't be read.
     */
    public static boolean inRange(String version, String mavenRange) {
        if (mavenRange == null || version == null || version.contains("${")) return true;
        String range = mavenRange.strip();
        if (range.isEmpty() || range.equals("*") || !(range.startsWith("[") || range.startsWith("("))) {
            return true;
        }
        ModVersion v = parse(version);
        boolean any = false;
        int i = 0;
        while (i < range.length()) {
            char open = range.charAt(i);
            if (open == ',' || Character.isWhitespace(open)) {
                i++;
                continue;
            }
            int close = indexOfClose(range, i);
            if ((open != '[' && open != '(') || close < 0) return true;
            String inner = range.substring(i + 1, close);
            boolean lowIn = open == '[';
            boolean highIn = range.charAt(close) == ']';
            int comma = inner.indexOf(',');
            if (comma < 0) {
                // [1.0] is that version only.
                if (!lowIn || !highIn || inner.isBlank()) return true;
                any |= v.compareTo(parse(inner)) == 0;
            } else {
                String low = inner.substring(0, comma).strip();
                String high = inner.substring(comma + 1).strip();
                boolean ok = true;
                if (!low.isEmpty()) {
                    int c = v.compareTo(parse(low));
                    ok = lowIn ? c >= 0 : c > 0;
                }
                if (ok && !high.isEmpty()) {
                    int c = v.compareTo(parse(high));
                    ok = highIn ? c <= 0 : c < 0;
                }
                any |= ok;
            }
            i = close + 1;
        }
        return any;
    }

    private static int indexOfClose(String s, int from) {
        for (int i = from + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ']' || c == ')') return i;
            if (c == '[' || c == '(') return -1;
        }
        return -1;
    }

    @Override
    public String toString() {
        return text;
    }
}
