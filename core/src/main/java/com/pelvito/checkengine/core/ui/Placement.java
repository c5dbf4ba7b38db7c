package com.pelvito.checkengine.core.ui;

import java.util.List;
import java.util.Locale;

/**
 * Where a button goes on a screen, kept apart from Minecraft so it can be tested alone.
 */
public final class Placement {

    public record Box(int x, int y, int w, int h) {

        boolean overlaps(Box o) {
            // Edges that only touch don't overlap: x=0,w=10 and x=10 are apart.
            return x < o.x + o.w && o.x < x + w && y < o.y + o.h && o.y < y + h;
        }
    }

    private Placement() {}

    /**
     * A free spot next to the anchor, vertically centred on it: first to the right, then to the left.
     *
     * <p>The spot must leave {@code right} pixels to its right and {@code below} pixels under it clear of
     * everything taken. Returns {@code null} when no spot on that row is free.</p>
     */
    public static Box beside(Box anchor, List<Box> taken, int size, int right, int below, int gap, int screenW) {
        // An anchor 20 high with size 12 puts the box 4 pixels below the anchor's top.
        int y = anchor.y + (anchor.h - size) / 2;
        // A 2-pixel margin is kept at the screen edge. The clearance is tested, but the returned
        // box is only size by size.
        for (int x = anchor.x + anchor.w + gap; x + size + right <= screenW - 2; x += size + gap) {
            Box b = new Box(x, y, size, size);
            if (free(new Box(b.x, b.y, size + right, size + below), taken)) return b;
        }
        // The left-hand search stops at x=2.
        for (int x = anchor.x - gap - size; x >= 2; x -= size + gap) {
            Box b = new Box(x, y, size, size);
            if (free(new Box(b.x, b.y, size + right, size + below), taken)) return b;
        }
        return null;
    }

    /**
     * A spot in a screen corner: {@code "top_left"}, {@code "top_right"}, {@code "bottom_left"} or
     * {@code "bottom_right"}, or an explicit {@code "x,y"} kept on screen.
     *
     * <p>If buttons already sit in that corner strip, the row lines up with the outermost of them. The spot
     * then moves inward past whatever it overlaps until it is free; {@code null} when it runs off the screen
     * or the setting is not recognised.</p>
     */
    public static Box corner(String where, List<Box> taken, int size, int right, int gap, int screenW, int screenH) {
        String w = where == null ? "" : where.strip().toLowerCase(Locale.ROOT);

        // An explicit "x,y" is used as given, only clamped to the screen.
        if (w.matches("\\d+\\s*,\\s*\\d+")) {
            String[] xy = w.split(",");
            // Values are only clamped from above; the pattern allows digits only, so they can't be
            // negative. On a 320-wide screen with size 12 and right 0, "9999,10" gives x=308.
            int x = Math.min(Integer.parseInt(xy[0].strip()), Math.max(0, screenW - size - right));
            int y = Math.min(Integer.parseInt(xy[1].strip()), Math.max(0, screenH - size));
            return new Box(x, y, size, size);
        }
        boolean top = w.startsWith("top_");
        boolean left = w.endsWith("_left");
        if (!w.equals("bottom_left") && !w.equals("bottom_right") && !w.equals("top_left") && !w.equals("top_right")) {
            return null;
        }
        // A bottom button counts when its lower edge is within size+8 of the screen bottom; a top
        // one when its top is at y≤8.
        int band = size + 8;
        Box anchor = null;
        for (Box b : taken) {
            boolean inBand = top ? b.y <= 8 : b.y + b.h >= screenH - band;
            boolean sameSide = left ? b.x < screenW / 2 : b.x + b.w > screenW / 2;
            // Boxes taller than two icons can't be anchors. Of the rest, the leftmost wins for a
            // left corner and the rightmost for a right corner.
            if (inBand && sameSide && b.h <= 2 * size
                    && (anchor == null
                        || (left ? b.x < anchor.x : b.x + b.w > anchor.x + anchor.w))) anchor = b;
        }
        int y = anchor != null ? anchor.y + (anchor.h - size) / 2 : top ? 2 : screenH - size - 2;
        int x = left ? 2 : screenW - 2 - size - right;
        // At most 64 jumps, so a crowded row ends in null instead of looping on.
        for (int step = 0; step < 64; step++) {
            if (x < 2 || x + size + right > screenW - 2) return null;
            Box want = new Box(x, y, size + right, size);
            Box hit = null;
            for (Box t : taken) {
                // Of all boxes hit, the one reaching furthest inward is taken, so a single jump
                // clears them all.
                if (want.overlaps(t)) hit = hit == null ? t : left ? (t.x + t.w > hit.x + hit.w ? t : hit) : t.x < hit.x ? t : hit;
            }
            if (hit == null) return new Box(x, y, size, size);
            x = left ? hit.x + hit.w + gap : hit.x - gap - size - right;
        }
        return null;
    }

    private static boolean free(Box b, List<Box> taken) {
        for (Box t : taken) if (b.overlaps(t)) return false;
        return true;
    }
}
