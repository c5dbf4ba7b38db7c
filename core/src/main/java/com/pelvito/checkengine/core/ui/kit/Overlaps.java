package com.pelvito.checkengine.core.ui.kit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

/**
 * Finds drawn things on a card that lie on top of each other or stick out of the card.
 *
 * <p>The card is drawn through {@link Canvas} onto a recorder that paints nothing and instead keeps where each part and
 * string would have landed. Those rectangles are then checked against each other and against the card itself. A string
 * lying wholly inside a box counts as that box's label and is allowed.
 *
 * <p>String widths come from the measuring canvas passed in.
 */
public final class Overlaps {

    private Overlaps() {}

    /** One drawn thing: the name of what it is, its part kind and the rectangle it would cover. */
    private record Item(String what, Canvas.Part kind, Kit.Rect box) {
        /** Text has no part kind. */
        boolean isText() { return kind == null; }
    }

    /** Runs a draw and keeps every part and string it would have put on screen, in draw order. */
    private static final class Recorder implements Canvas {
        private final Canvas real;
        private final int textHeight;
        private final List<Item> items = new ArrayList<>();
        private Kit.Rect clip;

        Recorder(Canvas real, int textHeight) {
            this.real = real;
            this.textHeight = textHeight;
        }

        private void add(String what, Canvas.Part kind, Kit.Rect box) {
            // Parts and strings are cut to the current clip, and anything clipped away entirely is
            // not recorded, so content scrolled out of view is never reported. A box at 0,90 of
            // 40x20 inside a clip of 0,0 100x100 is kept as 0,90 40x10.
            Kit.Rect shown = clip == null ? box : intersect(box, clip);
            if (shown != null) items.add(new Item(what, kind, shown));
        }

        // Plain fills are not recorded.
        @Override public void fill(int x0, int y0, int x1, int y1, int rgb) { }
        @Override public void text(String s, int x, int y, int rgb) {
            int w = real.width(s);
            // A string with nothing to show takes no room.
            if (w > 0 && !s.isBlank()) add("text \"" + s + "\"", null, new Kit.Rect(x, y, w, textHeight));
        }
        @Override public int width(String s) { return real.width(s); }
        @Override public void clip(int x0, int y0, int x1, int y1) {
            // There is one clip at a time: a new clip replaces the old one. Corners come in, and
            // the clip is kept as a position plus width and height.
            clip = new Kit.Rect(x0, y0, x1 - x0, y1 - y0);
        }
        @Override public void unclip() { clip = null; }
        @Override public void part(Canvas.Part kind, int x, int y, int w, int h) {
            // Locale.ROOT keeps the lowercased part name the same under any default locale.
            add(kind.name().toLowerCase(Locale.ROOT), kind, new Kit.Rect(x, y, w, h));
        }
    }

    private static Kit.Rect intersect(Kit.Rect a, Kit.Rect b) {
        int x0 = Math.max(a.x(), b.x()), y0 = Math.max(a.y(), b.y());
        int x1 = Math.min(a.right(), b.right()), y1 = Math.min(a.bottom(), b.bottom());
        // Rectangles that only share an edge give null, so things placed side by side do not count
        // as overlapping. For example, 0,0 10x10 and 10,0 10x10 give x0 = x1 = 10.
        return (x1 > x0 && y1 > y0) ? new Kit.Rect(x0, y0, x1 - x0, y1 - y0) : null;
    }

    private static boolean inside(Kit.Rect in, Kit.Rect out) {
        return in.x() >= out.x() && in.y() >= out.y() && in.right() <= out.right() && in.bottom() <= out.bottom();
    }

    private static String at(Item i) {
        Kit.Rect r = i.box();
        return i.what() + " at " + r.x() + "," + r.y() + " " + r.w() + "x" + r.h();
    }

    /** Every place this drawn list breaks a rule: two things on top of each other, or something off the card. */
    private static List<String> collisions(List<Item> items) {
        List<String> out = new ArrayList<>();
        // Only the first CARD part is taken as the card. Without one, nothing is reported as
        // sticking out. The card is left out of the pair checks because everything lies on it.
        Kit.Rect card = items.stream().filter(i -> i.kind() == Canvas.Part.CARD).map(Item::box).findFirst().orElse(null);
        List<Item> parts = items.stream().filter(i -> i.kind() != Canvas.Part.CARD).toList();

        for (int a = 0; a < parts.size(); a++) {
            Item p = parts.get(a);
            if (card != null && !inside(p.box(), card)) out.add(at(p) + " sticks out of the card");
            // b starts after a, so each pair is checked once.
            for (int b = a + 1; b < parts.size(); b++) {
                Item q = parts.get(b);
                if (intersect(p.box(), q.box()) == null) continue;
                // A string wholly inside a box is that box's label; allowed. A box half over a string is not.
                if (p.isText() && q.kind() == Canvas.Part.BOX && inside(p.box(), q.box())) continue;
                if (q.isText() && p.kind() == Canvas.Part.BOX && inside(q.box(), p.box())) continue;
                out.add(at(p) + " overlaps " + at(q));
            }
        }
        return out;
    }

    /**
     * Lays the card out at every one of {@code sizes} (width, height) and every one of {@code tabs} tabs, and names every
     * pair of drawn things that lie on top of each other. {@code build} receives the tab and the entry being dropped (or
     * {@code null} for none); when the layout drops an entry, the card is built again with it and laid out once more.
     */
    public static List<String> check(Canvas measure, int textHeight, BiFunction<Integer, String, Card.Spec> build,
                                     int tabs, int[][] sizes) {
        List<String> out = new ArrayList<>();
        for (int[] size : sizes) {
            for (int tab = 0; tab < tabs; tab++) {
                // Lay out with nothing dropped first; if the layout drops an entry, rebuild with that entry dropped.
                Card.Spec spec = build.apply(tab, null);
                Card.Laid laid = Card.layout(measure, size[0], size[1], spec, 0);
                if (laid.dropped() != null) {
                    // Only one round of dropping is done. Whatever the second layout drops is not
                    // rebuilt again.
                    laid = Card.layout(measure, size[0], size[1], build.apply(tab, laid.dropped()), 0);
                }
                Card.Spec shown = laid.spec();
                // Then draw it at the top AND scrolled to the bottom.
                for (int scroll : new int[] {0, laid.body().maxScroll()}) {
                    // The card is laid out again at each scroll offset so the body's content sits
                    // where it would at that scroll.
                    Card.Laid at = Card.layout(measure, size[0], size[1], shown, scroll);
                    Recorder r = new Recorder(measure, textHeight);
                    Card.draw(r, at, null);
                    String where = size[0] + "x" + size[1]
                        + (tabs > 1 ? " tab " + (tab + 1) : "") + (scroll > 0 ? " scrolled" : "");
                    for (String c : collisions(r.items)) {
                        String line = where + ": " + c;
                        // A collision seen both at the top and scrolled to the bottom is listed
                        // once.
                        if (!out.contains(line)) out.add(line);
                    }
                    // With no scroll range the array is {0, 0}, so stopping here keeps the same
                    // draw from running twice.
                    if (laid.body().maxScroll() == 0) break; // nothing to scroll, one draw says it all
                }
            }
        }
        return out;
    }
}
