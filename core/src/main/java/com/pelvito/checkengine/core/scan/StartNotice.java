package com.pelvito.checkengine.core.scan;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Check Engine changed things last start" notice. Two parts: what was fixed, then how much
 * longer startup took, so the time cost is never hidden. The wording lives here too, as a pure
 * function.
 */
public final class StartNotice {
    private StartNotice() {}

    /** What one line of a notice is, so it can be styled by kind. */
    public enum Kind { FIXED, SLOWER, PLAIN }

    public record Line(Kind kind, String text) {}

    /** Title and text: fixes sentence plus the slower note; null when there is nothing to tell. */
    public static String[] of(List<String> fixed, String slower) {
        boolean f = fixed != null && !fixed.isEmpty();
        boolean s = slower != null && !slower.isBlank();
        if (!f && !s) return null;
        List<String> lines = new ArrayList<>();
        if (f) lines.add(fixedLine(fixed));
        if (s) lines.add(slower);
        return new String[]{"Check Engine", String.join("\n", lines)};
    }

    /** Same copy as {@link #of}, as styled lines. */
    public static List<Line> lines(List<String> fixed, String slower) {
        List<Line> out = new ArrayList<>();
        if (fixed != null && !fixed.isEmpty()) out.add(new Line(Kind.FIXED, fixedLine(fixed)));
        if (slower != null && !slower.isBlank()) out.add(new Line(Kind.SLOWER, slower));
        return out;
    }

    /**
     * "Fixed: library duplicates (sodium +1)" instead of listing all the details.
     */
    static String fixedLine(List<String> fixed) {
        String first = fixed.get(0);
        int colon = first.indexOf(": ");
        String kind = colon < 0 ? first : first.substring(0, colon);
        // without ": " there is no name to show in parentheses
        String what = colon < 0 ? null : first.substring(colon + 2);
        int same = 0;
        int other = 0;
        for (String f : fixed.subList(1, fixed.size())) {
            if (f.startsWith(kind + ": ")) same++;
            else other++;
        }
        StringBuilder sb = new StringBuilder("Fixed: ").append(lowerFirst(kind));
        if (what != null) {
            sb.append(" (").append(what);
            if (same > 0) sb.append(" +").append(same);
            sb.append(')');
        }
        if (other > 0) sb.append(" +").append(other).append(" more");
        return sb.toString();
    }

    private static String lowerFirst(String s) {
        // The first letter is lowered only when the second letter is not uppercase, so "Library"
        // becomes "library" while "JEI" stays as is.
        if (s.length() >= 2 && Character.isUpperCase(s.charAt(0))
                && !Character.isUpperCase(s.charAt(1))) {
            return Character.toLowerCase(s.charAt(0)) + s.substring(1);
        }
        return s;
    }
}
