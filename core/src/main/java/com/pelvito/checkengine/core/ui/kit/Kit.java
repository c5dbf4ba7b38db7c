package com.pelvito.checkengine.core.ui.kit;

import java.util.List;

/**
 * The CheckEngine screen design kit, in pure code.
 *
 * <p>A screen describes itself as boxes drawn in order; the kit draws and lays
 * those boxes out from the <b>tokens</b> at the top of this file, so every
 * dimension exists exactly once. The card sizes itself and never fills the
 * screen. Nothing here draws except through {@link Canvas}.
 *
 * <p><b>How it composes</b>, every screen the same way:
 * {@link #cardFor} places the card, {@link #header} draws it, {@link #tabs} the
 * category tabs where there are any, the body is laid out in a scrolling
 * {@link Body}, and {@link #bar} puts the actions on the buttons at the foot.
 */
public final class Kit {

    private Kit() {
    }

    /**
     * The palette.
     */
    public static final int VOID = 0x0B0D12, RECESS = 0x171A22, FACE = 0x2B303B, RAISED = 0x3E4553,
            BEVEL = 0x5E6777, MUTED = 0xA9AFBC, TEXT = 0xF2F0E8, GREEN = 0x4FD06A, GREEN_D = 0x1F7A3A,
            AMBER = 0xF2B233, AMBER_D = 0x9A5F12, RED = 0xE8503F, RED_D = 0x8E211C, COPPER = 0xC4733D,
            PAPER = 0xDCCFA8, PAPER_D = 0x9C8B63;

    /** The kit's own colors, as a list. */
    public static final List<Integer> PALETTE = List.of(VOID, RECESS, FACE, RAISED, BEVEL, MUTED,
            TEXT, GREEN, GREEN_D, AMBER, AMBER_D, RED, RED_D, COPPER, PAPER, PAPER_D);

    /** Dimensions. */
    public static final int CARD = 404, MARGIN = 10, GAP = 6;
    public static final int BUTTON_H = 20, SMALL_H = 14, TAB_H = 15;
    /** One line of text. */
    public static final int LINE = 10;
    /** One row in a list. */
    public static final int ROW_H = 16;
    /** The header's height: the icon, the title and its subtitle, and the help box in its corner. */
    public static final int HEADER_H = 38;
    /** Tab and button label padding, from generous to cramped; the label never grows to meet the width. */
    private static final int[] TAB_PADS = {8, 7, 6, 5, 4};
    /**
     * Order matters: bar steps through these from the first, so they must run from generous to
     * cramped.
     */
    static final int[] BUTTON_PADS = {8, 7, 6, 5, 4};
    /** The close button's label, by whether the game waits behind the screen. */
    public static final String CONTINUE = "checkengine.screen.continue", DONE = "checkengine.screen.done";
    /** The tallest a card may go. */
    public static final int CARD_MAX_H = 270;
    /** The help tip's widest. */
    public static final int TIP_W = 200;
    /** How long the cursor rests before a help tip shows. */
    public static final int TIP_DELAY_MS = 500;

    /** Where a box sits: an origin and a size, which every operation here has in common. */
    public record Rect(int x, int y, int w, int h) {

        public boolean has(double mx, double my) {
            // Right and bottom edges are excluded, matching overlaps. The coordinates are doubles
            // so a cursor position can be tested directly.
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }

        public int right() {
            return x + w;
        }

        public int bottom() {
            return y + h;
        }
    }

    /** The header's icon. */
    public enum Icon {RED_LAMP, AMBER_LAMP, GREEN_LAMP, OFF_LAMP, LEVER, QUESTION}

    /** A glyph over the lamp's dot, what it reads at a glance.*/
    public enum Glyph {NONE, TICK, CROSS, BANG}

    /** What closing the screen does, as a screen that waits for the game says and one shown standing next to it does not. */
    public static String closeKey(boolean inFrontOfTheGame) {
        return inFrontOfTheGame ? CONTINUE : DONE;
    }

    static void rect(Canvas c, int x, int y, int w, int h, int rgb) {
        // Sizes of zero or less draw nothing, so sizes that work out negative never reach
        // Canvas.fill, which takes two corners.
        if (w > 0 && h > 0) {
            c.fill(x, y, x + w, y + h, rgb);
        }
    }

    static void outline(Canvas c, int x, int y, int w, int h, int rgb) {
        rect(c, x, y, w, 1, rgb);
        rect(c, x, y + h - 1, w, 1, rgb);
        rect(c, x, y, 1, h, rgb);
        rect(c, x + w - 1, y, 1, h, rgb);
    }

    /** A one-pixel raised panel: a border, a top-left highlight and a bottom-right shade. */
    static void raised(Canvas c, int x, int y, int w, int h, int face, int light, int shade, int edge) {
        // Order matters: face, then the border, then highlight, then shade. The shade, drawn last,
        // takes the two inner corners where it crosses the highlight.
        rect(c, x, y, w, h, face);
        outline(c, x, y, w, h, edge);
        rect(c, x + 1, y + 1, w - 2, 1, light);
        rect(c, x + 1, y + 1, 1, h - 2, light);
        rect(c, x + 1, y + h - 2, w - 2, 1, shade);
        rect(c, x + w - 2, y + 1, 1, h - 2, shade);
    }

    /** The ruler between two parts of a screen. */
    public static void divider(Canvas c, int x, int y, int w) {
        rect(c, x, y, w, 1, RECESS);
    }

    // ---- cards and headers ----

    /**
     * The card's width at this scale: as wide as it is good for, never the whole screen.
     */
    public static int cardWidth(int screenWidth) {
        // At least 4 is left on each side: a screen 300 wide gives 292, centred at 4.
        return Math.min(CARD, screenWidth - 8);
    }

    /** The card's place on the screen at this scale: centered, and at least 4 below the top. */
    public static Rect cardAt(int screenWidth, int screenHeight, int cardHeight) {
        int w = cardWidth(screenWidth);
        // The top is never above 4, even when the card is taller than the screen.
        return new Rect((screenWidth - w) / 2, Math.max(4, (screenHeight - cardHeight) / 2), w, cardHeight);
    }

    /**
     * The card's tallest: far enough from every edge that the game is never all that shows.
     */
    public static int maxCardHeight(int screenHeight) {
        // A screen 200 high caps the card at 192, below CARD_MAX_H.
        return Math.min(CARD_MAX_H, screenHeight - 8);
    }

    /**
     * The card: a dark border, the face, and a copper stripe along the top.
     */
    public static void card(Canvas c, Rect r) {
        c.part(Canvas.Part.CARD, r.x, r.y, r.w, r.h);
        rect(c, r.x, r.y, r.w, r.h, VOID);
        rect(c, r.x + 1, r.y + 1, r.w - 2, r.h - 2, FACE);
        // The 2-high copper stripe lies inside the border, over the face.
        rect(c, r.x + 1, r.y + 1, r.w - 2, 2, COPPER);
    }

    /** The content's left edge inside the card. */
    public static int left(Rect card) {
        return card.x + MARGIN;
    }

    /**
     * The content's width inside the card.
     */
    public static int contentWidth(Rect card) {
        return card.w - 2 * MARGIN;
    }

    /**
     * Draw a header with the help box in its corner, and return where the help box is.
     */
    public static Rect header(Canvas c, Rect card, Icon icon, String title, String subtitle, int subtitleColour,
                              String right1, String right2, boolean helpHot) {
        return header(c, card, icon, title, subtitle, subtitleColour, right1, right2, true, helpHot);
    }

    /**
     * The header; a screen that carries no help of its own does not draw the help's corner at all.
     */
    public static Rect header(Canvas c, Rect card, Icon icon, String title, String subtitle, int subtitleColour,
                              String right1, String right2, boolean help, boolean helpHot) {
        int x = card.x, y = card.y;
        // A new Icon without a case here draws no icon, because this switch statement does not
        // have to cover every constant.
        switch (icon) {
            case RED_LAMP -> lamp24(c, x + MARGIN, y + 8, RED, RED_D, Glyph.BANG);
            case AMBER_LAMP -> lamp24(c, x + MARGIN, y + 8, AMBER, AMBER_D, Glyph.BANG);
            case GREEN_LAMP -> lamp24(c, x + MARGIN, y + 8, GREEN, GREEN_D, Glyph.TICK);
            case OFF_LAMP -> lamp24(c, x + MARGIN, y + 8, 0, 0, Glyph.NONE);
            case QUESTION -> question24(c, x + MARGIN, y + 8);
            case LEVER -> lever24(c, x + MARGIN, y + 8);
        }
        Rect helpBox = helpBox(card);
        // the title and its subtitle get the room between the icon and the help box.
        int room = (help ? helpBox.x - 6 : card.x + card.w - MARGIN) - (x + 42);
        // 42 is MARGIN 10, the 24 of the icon and 8 of space.
        title = fit(c, title, room);
        c.text(title, x + 42, y + 10, TEXT);
        // With no subtitle, subEnd stays at the text's left edge, so right2 has almost the whole
        // line.
        int titleEnd = x + 42 + c.width(title), subEnd = x + 42;
        if (subtitle != null) {
            subtitle = fit(c, subtitle, room);
            c.text(subtitle, x + 42, y + 22, subtitleColour);
            subEnd += c.width(subtitle);
        }
        if (help) {
            c.part(Canvas.Part.BOX, helpBox.x, helpBox.y, helpBox.w, helpBox.h);
            raised(c, helpBox.x, helpBox.y, helpBox.w, helpBox.h, RAISED, BEVEL, FACE, helpHot ? TEXT : VOID);
            c.text("?", helpBox.x + 5, helpBox.y + 4, TEXT);
        }
        // the right-aligned extras, shown only where they clear the title and subtitle.
        int r = card.x + card.w - (help ? 32 : MARGIN);
        // The extras end 7 left of the help box, or at MARGIN without it, and must clear the title
        // or subtitle by 8.
        if (right1 != null && r - c.width(right1) >= titleEnd + 8) {
            c.text(right1, r - c.width(right1), y + 10, BEVEL);
        }
        if (right2 != null && r - c.width(right2) >= subEnd + 8) {
            c.text(right2, r - c.width(right2), y + 22, BEVEL);
        }
        return helpBox;
    }

    /**
     * Cut a text to what it gets, with an ellipsis, because it does not get wider.
     */
    public static String fit(Canvas c, String text, int room) {
        // A text that fits is returned as it is. Otherwise characters come off the end until it
        // fits with "..." or one character is left, so the result can still exceed a very small
        // room. stripTrailing keeps a space from standing before the ellipsis.
        if (c.width(text) <= room) {
            return text;
        }
        String cut = text;
        while (cut.length() > 1 && c.width(cut.stripTrailing() + "...") > room) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut.stripTrailing() + "...";
    }

    /** The help's corner of a header. */
    public static Rect helpBox(Rect card) {
        // 15 square, MARGIN in from the card's right, on the icon's row at y + 8.
        return new Rect(card.x + card.w - 25, card.y + 8, 15, 15);
    }

    // ---- the category tabs, sized to what they are ----

    /**
     * A tab: what it is called, and an optional badge beside it.
     */
    public record TabLabel(String label, String badge) {
        public TabLabel(String label) {
            this(label, null);
        }
    }

    /** Where the tabs are and how they read: the padding used, the boxes, the row's width, and whether it fits. */
    public record TabRow(int padding, java.util.List<Rect> boxes, int width, boolean fits) {
    }

    private static int tabWidth(Canvas c, TabLabel t, int pad) {
        // The badge adds its width plus 4, the same 4 at which tabs draws it after the label.
        return c.width(t.label) + 2 * pad + (t.badge == null ? 0 : c.width(t.badge) + 4);
    }

    /** The row of tabs: the most generous padding at which it fits, or the most cramped one when none does. */
    public static TabRow tabRow(Canvas c, java.util.List<TabLabel> tabs, int x, int y, int room) {
        // The paddings are tried from generous to cramped and the first that fits wins. If none
        // fits, the most cramped is kept and fits is false. An empty row fits at the first
        // padding.
        int pad = TAB_PADS[0], total = 0;
        for (int p : TAB_PADS) {
            pad = p;
            total = 0;
            for (int i = 0; i < tabs.size(); i++) {
                // Tabs stand 2 apart: labels of 30 and 40 at padding 8 give 46 + 2 + 56 = 104.
                total += tabWidth(c, tabs.get(i), p) + (i > 0 ? 2 : 0);
            }
            if (total <= room) {
                break;
            }
        }
        java.util.List<Rect> out = new java.util.ArrayList<>();
        int tx = x;
        for (TabLabel t : tabs) {
            int w = tabWidth(c, t, pad);
            out.add(new Rect(tx, y, w, TAB_H));
            tx += w + 2;
        }
        // Boxes are laid out at the chosen padding even when the row does not fit, and can then
        // run past room.
        return new TabRow(pad, out, total, total <= room);
    }

    /**
     * Draw a row of category tabs under the header and return where they are.
     */
    public static TabRow tabs(Canvas c, Rect card, java.util.List<TabLabel> tabs, int open, int hot) {
        int x = left(card), y = card.y + HEADER_H, room = contentWidth(card);
        TabRow row = tabRow(c, tabs, x, y, room);
        // The open tab's face is drawn TAB_H - 1 high, down over this baseline, so it joins the
        // body. Closed tabs stop 1 short and keep the line.
        rect(c, x, y + TAB_H - 1, room, 1, VOID);
        for (int i = 0; i < tabs.size(); i++) {
            Rect b = row.boxes.get(i);
            TabLabel t = tabs.get(i);
            c.part(Canvas.Part.BOX, b.x, b.y, b.w, TAB_H);
            // The hot outline is shown only on a tab that is not the open one.
            rect(c, b.x, b.y, b.w, TAB_H, i == hot && i != open ? TEXT : VOID);
            if (i == open) {
                rect(c, b.x + 1, b.y + 1, b.w - 2, TAB_H - 1, FACE);
                rect(c, b.x + 1, b.y + 1, b.w - 2, 1, COPPER);
            } else {
                rect(c, b.x + 1, b.y + 1, b.w - 2, TAB_H - 2, RECESS);
            }
            c.text(t.label, b.x + row.padding, b.y + 4, i == open ? TEXT : MUTED);
            if (t.badge != null) {
                c.text(t.badge, b.x + row.padding + c.width(t.label) + 4, b.y + 4, AMBER);
            }
        }
        return row;
    }

    // ---- text that wraps to what it is given ----

    /**
     * Draw text that wraps at {@code maxWidth}, keeping its spaces, line breaks and colours, and return the next line's top.
     */
    public static int text(Canvas c, int x, int y, int maxWidth, Object... parts) {
        int cx = x;
        // the width of a space as the canvas renders it, measured.
        int space = c.width("a a") - 2 * c.width("a");
        // The parts come in pairs of a String and an Integer colour, and a trailing odd element is
        // ignored. Any other types fail their casts.
        for (int i = 0; i + 1 < parts.length; i += 2) {
            String s = (String) parts[i];
            int colour = (Integer) parts[i + 1];
            int p = 0;
            while (p < s.length()) {
                if (s.charAt(p) == '\n') {
                    cx = x;
                    y += LINE;
                    p++;
                    continue;
                }
                if (s.charAt(p) == ' ') {
                    // Spaces at the start of a line are dropped. Each further space, including a
                    // run of them, adds one measured space.
                    if (cx > x) {
                        cx += space;
                    }
                    p++;
                    continue;
                }
                int e = p;
                while (e < s.length() && s.charAt(e) != ' ' && s.charAt(e) != '\n') {
                    e++;
                }
                String word = s.substring(p, e);
                int w = c.width(word);
                // Only a line that already holds something breaks before a word. A word at the
                // start of a line stays there and, if too wide, is split below.
                if (cx > x && cx + w > x + maxWidth) {
                    cx = x;
                    y += LINE;
                } else if (cx > x && aloneLast(c, s, e, i + 2 >= parts.length || ((String) parts[i + 2]).startsWith("\n"), cx + w, x + maxWidth, w, maxWidth, space)) {
                    // this word fits, but the paragraph's last word after it would sit alone on the
                    // next line: move this word down so the two share a line.
                    cx = x;
                    y += LINE;
                }
                // A single glyph wider than the column is still drawn on a line of its own, so
                // every pass places at least one character and the loop ends.
                while (w > maxWidth && word.length() > 1) {
                    // a word wider than the column is split across lines.
                    int n = word.length() - 1;
                    // The cut never drops below one character, even when that one character alone
                    // is too wide.
                    while (n > 1 && c.width(word.substring(0, n)) > maxWidth) {
                        n--;
                    }
                    c.text(word.substring(0, n), cx, y, colour);
                    word = word.substring(n);
                    w = c.width(word);
                    cx = x;
                    y += LINE;
                }
                c.text(word, cx, y, colour);
                cx += w;
                p = e;
            }
        }
        // y is the top of the last line drawn, so the next line starts LINE below it: a single
        // line drawn at 0 returns 10.
        return y + LINE;
    }

    /**
     * Whether the word after this one ends the paragraph and would sit alone on the next line, while it and this word fit on one line together.
     */
    private static boolean aloneLast(Canvas c, String s, int e, boolean lastPart,
                                     int after, int lineEnd, int w, int maxWidth, int space) {
        int p = e;
        while (p < s.length() && s.charAt(p) == ' ') {
            p++;
        }
        // No space after this word means it ended at a line break or at the end of its part. Only
        // spaces to the end means the next word lies in another part. Either way the paragraph's
        // end cannot be seen here, so nothing moves.
        if (p == e || p >= s.length() || s.charAt(p) == '\n') {
            return false;
        }
        int q = p;
        while (q < s.length() && s.charAt(q) != ' ' && s.charAt(q) != '\n') {
            q++;
        }
        String next = s.substring(p, q);
        int r = q;
        while (r < s.length() && s.charAt(r) == ' ') {
            r++;
        }
        // Trailing spaces followed by the end of the string defer to the caller's lastPart: this
        // is the last part, or the next part opens with a line break.
        boolean last = r < s.length() ? s.charAt(r) == '\n' : lastPart;
        if (!last) {
            return false;
        }
        int nw = c.width(next);
        // The next word moves down only when it would overflow the current line and the two words
        // fit together on a fresh one. For example, with a column of 100, a space of 4, a word of
        // 30 ending at 90 and a last word of 20: 90 + 4 + 20 = 114 overflows, while 30 + 4 + 20 =
        // 54 fits, so this word moves down.
        return after + space + nw > lineEnd && w + space + nw <= maxWidth;
    }

    /**
     * How many lines a text takes; measured, not estimated.
     */
    public static int lines(Canvas c, int maxWidth, Object... parts) {
        // Counts lines with the same wrapping code that draws them. A text that wraps to two lines
        // ends at 10, returns 20, and 20 / LINE gives 2. Empty parts still count as one line.
        return text(Canvas.measuring(c), 0, 0, maxWidth, parts) / LINE;
    }

    // ---- help tips ----

    /**
     * A help tip: where it is and what it says.
     */
    public record Tip(Rect box, String text) {
    }

    /**
     * Place a help tip near what it explains, anywhere on the screen.
     */
    public static Tip tip(Canvas c, String text, Rect anchor, int screenWidth, int screenHeight) {
        return tip(c, text, anchor, new Rect(0, 0, screenWidth, screenHeight));
    }

    /**
     * Place a tip within an area.
     */
    public static Tip tip(Canvas c, String text, Rect anchor, Rect area) {
        return tip(c, text, anchor, area, java.util.List.of());
    }

    /**
     * Place a tip within an area, given the buttons around it.
     */
    public static Tip tip(Canvas c, String text, Rect anchor, Rect area, java.util.List<Rect> others) {
        return tip(c, text, anchor, area, others, java.util.List.of());
    }

    /**
     * Place a tip clear of the anchor, the given buttons and the given words where it can; otherwise place it plainly above or below the anchor.
     */
    public static Tip tip(Canvas c, String text, Rect anchor, Rect area, java.util.List<Rect> buttons,
                          java.util.List<Rect> words) {
        // The buttons and words are what the tip must stay clear of; without a clear place it
        // falls back to plain placement, which ignores them.
        java.util.List<Rect> clearOf = new java.util.ArrayList<>(buttons);
        clearOf.addAll(words);
        Tip t = near(c, text, anchor, area, clearOf);
        return t != null ? t : plain(c, text, anchor, area);
    }

    /**
     * The tip's outer size: at most {@link #TIP_W} of text wide, and never wider than the area allows.
     */
    private static int[] tipSize(Canvas c, String text, Rect area) {
        // 16 leaves 4 of margin and 4 of padding on each side: an area 150 wide gives a text width
        // of 134 and a box of 142, with 4 to spare at each edge.
        int room = Math.max(8, Math.min(TIP_W, area.w() - 16));
        int textW = Math.min(room, c.width(text));
        // The +8 and +6 match the 4 and 3 insets at which the tip's text is drawn.
        return new int[]{textW + 8, lines(c, textW, text, TEXT) * LINE + 6};
    }

    /**
     * Whether a tip at this box covers neither the anchor nor any of the others.
     */
    private static boolean clear(Rect box, Rect anchor, java.util.List<Rect> others) {
        if (overlaps(box, anchor)) {
            return false;
        }
        for (Rect o : others) {
            if (overlaps(box, o)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The nearest place above or below the anchor, within the area, that covers neither the anchor nor the
     * others, or {@code null} when there is none.
     */
    private static Tip near(Canvas c, String text, Rect anchor, Rect area, java.util.List<Rect> others) {
        int[] size = tipSize(c, text, area);
        int w = size[0], h = size[1];
        // When the tip is wider than the area, maxX falls below minX and the clamp settles on
        // minX.
        int minX = area.x() + 4, maxX = area.right() - 4 - w;
        int minY = area.y() + 4, maxY = area.bottom() - 4 - h;
        int[] xs = {anchor.x() + anchor.w() / 2 - w / 2, anchor.x(), anchor.right() - w};
        // start just off the anchor; if no candidate clears, widen the gap by 2 and try again.
        int gap = 3;
        // The loop ends: each pass moves the above candidate up and the below candidate down by 2,
        // so both eventually leave the area, even when the tip is taller than the area and no y
        // was ever in range.
        while (true) {
            int above = anchor.y() - h - gap;
            int below = anchor.bottom() + gap;
            boolean any = false;
            // Above is tried before below, and within each row the anchor-centred x comes first,
            // then left-aligned, then right-aligned.
            for (int y : new int[]{above, below}) {
                if (y < minY || y > maxY) {
                    continue;
                }
                any = true;
                for (int x0 : xs) {
                    Rect box = new Rect(Math.max(minX, Math.min(x0, maxX)), y, w, h);
                    if (clear(box, anchor, others)) {
                        return new Tip(box, text);
                    }
                }
            }
            // While either side is still in range, even if covered, the gap keeps widening. Only
            // when both sides have left the area does the search give up.
            if (!any && above < minY && below > maxY) {
                // nothing fits above nor below any more: do not widen the gap forever.
                return null;
            }
            gap += 2;
        }
    }

    /**
     * The plain placement: centred above the anchor, below it when there is no room above, and kept within the area.
     */
    private static Tip plain(Canvas c, String text, Rect anchor, Rect area) {
        int[] size = tipSize(c, text, area);
        int w = size[0], h = size[1];
        int minX = area.x() + 4, maxX = area.right() - 4 - w;
        int minY = area.y() + 4, maxY = area.bottom() - 4 - h;
        int x = Math.max(minX, Math.min(anchor.x() + anchor.w() / 2 - w / 2, maxX));
        int y = anchor.y() - h - 3;
        if (y < minY) {
            y = anchor.bottom() + 3;
        }
        // A tip taller than the area is pinned at minY and runs past the bottom. When neither side
        // has room, it may cover the anchor.
        y = Math.max(minY, Math.min(y, maxY));
        return new Tip(new Rect(x, y, w, h), text);
    }

    /**
     * Whether two boxes share any pixel.
     */
    public static boolean overlaps(Rect a, Rect b) {
        // Edges are half-open, as in Rect.has: boxes that only touch, one's right equal to the
        // other's x, do not overlap.
        return a.x() < b.right() && b.x() < a.right() && a.y() < b.bottom() && b.y() < a.bottom();
    }

    public static void tip(Canvas c, Tip t) {
        Rect b = t.box();
        rect(c, b.x(), b.y(), b.w(), b.h(), VOID);
        outline(c, b.x(), b.y(), b.w(), b.h(), BEVEL);
        text(c, b.x() + 4, b.y() + 3, b.w() - 8, t.text(), TEXT);
    }

    // ---- rows: a round, a bulb, a lever ----

    /**
     * A list row: a recessed box with a {@code >} at the right.
     */
    public static void row(Canvas c, int x, int y, int w, boolean hot) {
        c.part(Canvas.Part.BOX, x, y, w, ROW_H);
        rect(c, x, y, w, ROW_H, RECESS);
        outline(c, x, y, w, ROW_H, hot ? TEXT : VOID);
        c.text(">", x + w - 10, y + 4, hot ? TEXT : MUTED);
    }

    /**
     * A row carrying its main text, and the summary beside it where it fits before the {@code >}; returns whether it did.
     */
    public static boolean row(Canvas c, int x, int y, int w, String main, String summary, boolean hot) {
        row(c, x, y, w, hot);
        c.text(main, x + 6, y + 4, TEXT);
        // The summary starts 8 after the main text and must end 18 short of the right edge, clear
        // of the ">" at 10. A null summary is never drawn.
        int after = x + 6 + c.width(main) + 8;
        boolean fits = summary != null && after + c.width(summary) <= x + w - 18;
        if (fits) {
            c.text(summary, after, y + 4, MUTED);
        }
        return fits;
    }

    /**
     * A meter: a recessed bar, filled to a value, and a marker where one is given.
     */
    public static void meter(Canvas c, int x, int y, int w, int value, int marker, int max) {
        c.part(Canvas.Part.LAMP, x, y, w, 10);
        rect(c, x, y, w, 10, RECESS);
        outline(c, x, y, w, 10, VOID);
        int room = w - 2;
        // The fill is room * value / max, clamped to 0..room, and a max of 0 or less counts as 1.
        // A meter 102 wide with value 3 of 4 fills 75.
        rect(c, x + 1, y + 1, Math.max(0, Math.min(room, room * value / Math.max(1, max))), 8, BEVEL);
        // A negative marker means none. The marker is 2 wide and kept within the track.
        if (marker >= 0) {
            rect(c, x + 1 + Math.max(0, Math.min(room - 2, room * marker / Math.max(1, max))), y + 1, 2, 8, TEXT);
        }
    }

    // ---- the lamp ----

    private static final String[] TICK7 = {"......#", ".....##", "#...##.", "##.##..", ".###...", "..#....", "......."};
    private static final String[] BANG7 = {"..##...", "..##...", "..##...", "..##...", ".......", "..##...", "..##..."};
    private static final String[] CROSS7 = {"##...##", ".##.##.", "..###..", "..###..", ".##.##.", "##...##", "......."};
    private static final String[] TICK5 = {"....#", "...##", "#.##.", "###..", ".#..."};
    private static final String[] CROSS5 = {"#...#", ".#.#.", "..#..", ".#.#.", "#...#"};
    private static final String[] BANG5 = {"..#..", "..#..", "..#..", ".....", "..#.."};

    private static void pattern(Canvas c, int x, int y, String[] p, int rgb) {
        for (int j = 0; j < p.length; j++) {
            for (int i = 0; i < p[j].length(); i++) {
                if (p[j].charAt(i) == '#') {
                    rect(c, x + i, y + j, 1, 1, rgb);
                }
            }
        }
    }

    private static String[] glyph(Glyph g, boolean large) {
        return switch (g) {
            case TICK -> large ? TICK7 : TICK5;
            case CROSS -> large ? CROSS7 : CROSS5;
            case BANG -> large ? BANG7 : BANG5;
            case NONE -> null;
        };
    }

    /**
     * A lamp of 24: the dot in a raised plate, with its glyph over it.
     */
    public static void lamp24(Canvas c, int x, int y, int lit, int shade, Glyph glyph) {
        c.part(Canvas.Part.LAMP, x, y, 24, 24);
        raised(c, x, y, 24, 24, RAISED, BEVEL, FACE, VOID);
        rect(c, x + 2, y + 2, 20, 1, BEVEL);
        rect(c, x + 2, y + 2, 1, 20, BEVEL);
        rect(c, x + 4, y + 4, 16, 16, VOID);
        // A lit colour of 0 means off, so 0x000000 cannot be shown as a lit colour.
        rect(c, x + 5, y + 5, 14, 14, lit == 0 ? RECESS : lit);
        outline(c, x + 5, y + 5, 14, 14, lit == 0 ? FACE : shade);
        rect(c, x + 7, y + 7, 2, 2, lit == 0 ? BEVEL : TEXT);
        String[] p = glyph(glyph, true);
        int g = glyph == Glyph.CROSS ? 10 : 9;
        if (p != null) {
            // Off lamps get a BEVEL glyph, red a light one, and every other colour a dark one.
            pattern(c, x + g, y + g, p, lit == 0 ? BEVEL : lit == RED ? TEXT : VOID);
        }
    }

    /**
     * The question mark, 8 by 10.
     */
    private static final String[] QUESTION10 = {"..####..", ".######.", "##....##", "......##", ".....##.", "....##..", "...##...", "........", "...##...", "...##..."};

    /**
     * The help icon: a question mark in a recessed plate.
     */
    public static void question24(Canvas c, int x, int y) {
        c.part(Canvas.Part.LAMP, x, y, 24, 24);
        raised(c, x, y, 24, 24, RAISED, BEVEL, FACE, VOID);
        rect(c, x + 2, y + 2, 20, 1, BEVEL);
        rect(c, x + 2, y + 2, 1, 20, BEVEL);
        rect(c, x + 4, y + 4, 16, 16, VOID);
        rect(c, x + 5, y + 5, 14, 14, RECESS);
        pattern(c, x + 8, y + 7, QUESTION10, TEXT);
    }

    /** The lever icon: a track lit on its left half, with the handle raised over it. */
    public static void lever24(Canvas c, int x, int y) {
        c.part(Canvas.Part.LAMP, x, y, 24, 24);
        raised(c, x, y, 24, 24, RAISED, BEVEL, FACE, VOID);
        // a small bevel trim, matching the other bulb borders so the bulb reads as recessed into the panel
        rect(c, x + 2, y + 2, 20, 1, BEVEL);
        rect(c, x + 2, y + 2, 1, 20, BEVEL);
        rect(c, x + 4, y + 9, 16, 7, VOID);
        rect(c, x + 5, y + 10, 14, 5, RECESS);
        rect(c, x + 5, y + 10, 7, 5, GREEN_D);
        raised(c, x + 12, y + 5, 7, 15, MUTED, TEXT, BEVEL, VOID);
    }

    /**
     * A lamp of 14: what a row of a list shows.
     */
    public static void lamp14(Canvas c, int x, int y, int lit, int shade, Glyph glyph) {
        c.part(Canvas.Part.LAMP, x, y, 14, 14);
        raised(c, x, y, 14, 14, RAISED, BEVEL, FACE, VOID);
        rect(c, x + 2, y + 2, 10, 10, VOID);
        rect(c, x + 3, y + 3, 8, 8, lit == 0 ? RECESS : lit);
        rect(c, x + 3, y + 3, 1, 1, lit == 0 ? BEVEL : TEXT);
        String[] p = glyph(glyph, false);
        int g = glyph == Glyph.CROSS ? 5 : 4;
        if (p != null) {
            // Amber and green take their shade for the glyph; any other lit colour takes TEXT.
            pattern(c, x + g, y + g, p, lit == AMBER || lit == GREEN ? shade : TEXT);
        }
    }

    public static void lampWorked(Canvas c, int x, int y) {
        lamp14(c, x, y, GREEN, GREEN_D, Glyph.TICK);
    }

    public static void lampCrashed(Canvas c, int x, int y) {
        lamp14(c, x, y, RED, RED_D, Glyph.CROSS);
    }

    public static void lampWarning(Canvas c, int x, int y) {
        lamp14(c, x, y, AMBER, AMBER_D, Glyph.BANG);
    }

    public static void lampOff(Canvas c, int x, int y) {
        lamp14(c, x, y, 0, 0, Glyph.NONE);
    }

    // ---- the lever ----

    public static final int LEVER_W = 22, LEVER_H = 12, BAR_SPACE = 33;

    /**
     * A lever: a recessed track with the toggle in its half.
     */
    public static void lever(Canvas c, int x, int y, boolean on, boolean hot) {
        c.part(Canvas.Part.LAMP, x, y, LEVER_W, LEVER_H);
        rect(c, x, y, LEVER_W, LEVER_H, RECESS);
        outline(c, x, y, LEVER_W, LEVER_H, hot ? TEXT : VOID);
        if (on) {
            rect(c, x + 1, y + 1, LEVER_W - 2, LEVER_H - 2, GREEN_D);
        }
        // The handle is 8 wide: at x + 1 when off, at x + 13 ending inside the right border when
        // on.
        raised(c, on ? x + LEVER_W - 9 : x + 1, y + 1, 8, LEVER_H - 2, MUTED, TEXT, BEVEL, VOID);
    }

    // ---- buttons ----

    /**
     * The button's width at the most generous padding.
     */
    public static int buttonWidth(Canvas c, String label) {
        return buttonWidth(c, label, BUTTON_PADS[0]);
    }

    /**
     * The button's width at a padding; the label is measured, and the button adds the padding on both sides.
     */
    public static int buttonWidth(Canvas c, String label, int pad) {
        return c.width(label) + 2 * pad;
    }

    /**
     * A button: a raised face carrying its label.
     */
    public static void button(Canvas c, Rect r, String label, boolean recommended, boolean hot) {
        c.part(Canvas.Part.BOX, r.x, r.y, r.w, r.h);
        if (recommended) {
            raised(c, r.x, r.y, r.w, r.h, COPPER, PAPER, AMBER_D, hot ? TEXT : VOID);
        } else if (hot) {
            raised(c, r.x, r.y, r.w, r.h, BEVEL, MUTED, RAISED, TEXT);
        } else {
            raised(c, r.x, r.y, r.w, r.h, RAISED, BEVEL, FACE, VOID);
        }
        // This centres a label 8 high: a 20-high button puts it 6 down.
        c.text(label, r.x + (r.w - c.width(label)) / 2, r.y + (r.h - 8) / 2, recommended ? VOID : TEXT);
    }

    /**
     * A small button, right-aligned at a position, drawn where it is placed.
     */
    public static Rect smallButton(Canvas c, int right, int y, String label, boolean hot) {
        // 6 of padding on each side, with the button's right edge at right.
        Rect r = new Rect(right - c.width(label) - 12, y, c.width(label) + 12, SMALL_H);
        button(c, r, label, false, hot);
        return r;
    }

    /**
     * A button, as the bar arranged it: where it stands and whether it is recommended.
     */
    public record BarButton(String label, Rect box, boolean recommended) {
    }

    /**
     * The laid-out bar: where the buttons stand, which button was dropped ({@code null} for none), whether they fit, and the padding used.
     */
    public record Bar(java.util.List<BarButton> buttons, String dropped, boolean fits, int padding) {
        public Bar(java.util.List<BarButton> buttons, String dropped, boolean fits) {
            this(buttons, dropped, fits, BUTTON_PADS[0]);
        }
    }

    /**
     * The button bar: the left buttons from the content's left edge, the first one recommended if asked; the right
     * buttons against its right edge; the droppable right button is left out when the bar does not fit otherwise.
     */
    public static Bar bar(Canvas c, Rect card, int y, java.util.List<String> left, boolean recommended,
                          java.util.List<String> right, String droppable) {
        int room = contentWidth(card);
        java.util.List<String> rightNow = new java.util.ArrayList<>(right);
        String dropped = null;
        int pad = BUTTON_PADS[0];
        for (int p : BUTTON_PADS) {
            pad = p;
            if (barWidth(c, left, rightNow, p) <= room) {
                break;
            }
        }
        // The droppable button is left out only when even the most cramped padding is too wide,
        // and only if it is among the right buttons. remove takes its first occurrence. Left
        // buttons are never dropped.
        if (barWidth(c, left, rightNow, pad) > room && droppable != null && rightNow.remove(droppable)) {
            dropped = droppable;
            // without the dropped button, try the paddings again from the most generous.
            for (int p : BUTTON_PADS) {
                pad = p;
                if (barWidth(c, left, rightNow, p) <= room) {
                    break;
                }
            }
        }
        java.util.List<BarButton> out = new java.util.ArrayList<>();
        int x = left(card);
        for (int i = 0; i < left.size(); i++) {
            int w = buttonWidth(c, left.get(i), pad);
            // Only the first left button can be recommended, and none is with no left buttons.
            out.add(new BarButton(left.get(i), new Rect(x, y, w, BUTTON_H), recommended && i == 0));
            x += w + GAP;
        }
        int rx = left(card) + room;
        java.util.List<BarButton> rightBoxes = new java.util.ArrayList<>();
        // the right buttons are laid out from the right edge inward, keeping their order.
        for (int i = rightNow.size() - 1; i >= 0; i--) {
            int w = buttonWidth(c, rightNow.get(i), pad);
            rx -= w;
            rightBoxes.add(0, new BarButton(rightNow.get(i), new Rect(rx, y, w, BUTTON_H), false));
            rx -= GAP;
        }
        out.addAll(rightBoxes);
        // When fits is false, the left and right groups are still laid out from their own edges
        // and can overlap.
        return new Bar(out, dropped, barWidth(c, left, rightNow, pad) <= room, pad);
    }

    private static int barWidth(Canvas c, java.util.List<String> left, java.util.List<String> right, int pad) {
        int w = 0, n = left.size() + right.size();
        for (String s : left) {
            w += buttonWidth(c, s, pad);
        }
        for (String s : right) {
            w += buttonWidth(c, s, pad);
        }
        // n buttons have n - 1 gaps, and no buttons measure 0.
        return w + Math.max(0, n - 1) * GAP;
    }

    /**
     * Draw a bar, with the button the cursor and the keys rest on hot.
     */
    public static void bar(Canvas c, Rect card, Bar bar, int hot) {
        if (bar.buttons.isEmpty()) {
            return;
        }
        // All bar buttons share one y, and the divider sits 5 above them. An empty bar draws
        // neither.
        int y = bar.buttons.get(0).box.y;
        divider(c, left(card), y - 5, contentWidth(card));
        for (int i = 0; i < bar.buttons.size(); i++) {
            BarButton b = bar.buttons.get(i);
            // The hot index counts the left buttons first, then the right ones, in the order bar
            // built them.
            button(c, b.box, b.label, b.recommended, i == hot);
        }
    }

    // ---- scrolling ----

    /**
     * A scrolling area: its box, the height of its content, and its scroll.
     */
    public record Body(Rect box, int content, int scroll) {
        public int maxScroll() {
            return Math.max(0, content - box.h);
        }

        public boolean scrolls() {
            return content > box.h;
        }

        /**
         * The content's first row at this scroll.
         */
        public int top() {
            // Content drawn at top() plus its own offset scrolls with the body.
            return box.y - scroll;
        }
    }

    /**
     * A body with the wanted scroll clamped to what its content allows.
     */
    public static Body body(Rect box, int content, int wanted) {
        // A wanted scroll below zero, or content shorter than the box, clamps to 0.
        int max = Math.max(0, content - box.h);
        return new Body(box, content, Math.max(0, Math.min(max, wanted)));
    }

    /**
     * Open the body: clip drawing to its box.
     */
    public static void beginBody(Canvas c, Body body) {
        // The clip takes two corners, not a size.
        c.clip(body.box.x, body.box.y, body.box.right(), body.box.bottom());
    }

    /**
     * Close the body, and draw its scrollbar where it scrolls.
     */
    public static void endBody(Canvas c, Body body) {
        // The clip is lifted first because the scrollbar is drawn 3 to the right of the box,
        // outside it.
        c.unclip();
        if (!body.scrolls()) {
            return;
        }
        int track = body.box.h;
        // Only reached when content exceeds the box, so content is never zero here. The thumb is
        // proportional, at least 8: a box 100 high over content 400 gives 25.
        int thumb = Math.max(8, track * body.box.h / body.content);
        // For example, scroll 150 of a maximum of 300 with that box puts the thumb (100 - 25) *
        // 150 / 300 = 37 down.
        int at = body.maxScroll() == 0 ? 0 : (track - thumb) * body.scroll / body.maxScroll();
        rect(c, body.box.right() + 3, body.box.y, 2, track, RECESS);
        rect(c, body.box.right() + 3, body.box.y + at, 2, thumb, MUTED);
    }

    /**
     * The card for a body of this content under a top of this height, with room for the bar below, no taller than the screen allows.
     */
    public static Rect cardFor(int screenWidth, int screenHeight, int top, int content) {
        // GAP + BUTTON_H + 7 is 33, the room below the body for the bar, and bodyBox subtracts the
        // same 33. With top 60 and content 100 the card is 193 high and the body gets exactly 100,
        // unless the screen's cap cuts it.
        return cardAt(screenWidth, screenHeight, Math.min(maxCardHeight(screenHeight), top + content + GAP + BUTTON_H + 7));
    }

    /** Where the body sits in a card that opens at {@code top} and runs to within {@code bar}'s margin of its foot. */
    public static Rect bodyBox(Rect card, int top) {
        // Must subtract the same bar room as cardFor adds, or the body and bar overlap or leave a
        // gap. A card of 193 with top 60 gives a body 100 high.
        return new Rect(left(card), card.y + top, contentWidth(card), card.h - top - GAP - BUTTON_H - 7);
    }

    /** Where the bar's buttons stand in a card: a gap above its foot. */
    public static int barY(Rect card) {
        // The buttons' top is 26 above the card's foot. The body ends 33 above it, so the divider,
        // drawn 5 above the buttons, falls 2 below the body.
        return card.bottom() - 6 - BUTTON_H;
    }
}
