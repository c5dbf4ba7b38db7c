/*
 * Builds a card-style screen from a tone colour, a headline, an optional code box, text sections
 * and buttons. init sizes the card to the window and its content. It then asks row() for the final
 * button list, which can add a support-link button and fold buttons into a "More..." drawer, wraps
 * the primary buttons into lines and places the small ones right-aligned. extractBackground paints
 * the card, the blinking lamp header, the scissored scrolling sections, the scrollbar and the
 * footer on each frame. The layout fields set in init are read by panelsBottom, maxScroll and the
 * drawing code. Button actions and the escape action go through safely, which logs runtime
 * exceptions.
 */
package com.pelvito.checkengine.client;

import com.pelvito.checkengine.CheckEngine;
import com.pelvito.checkengine.core.scan.PackInfo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.neoforged.fml.loading.FMLPaths;

/**
 * A drawn, scrollable Check Engine screen: the indicator-lamp header, tone-coloured sections
 * with screws, and a buttons row that wraps, then falls back to a "More..." drawer when the
 * buttons don't fit the card.
 */
public class DashScreen extends Screen {

    /**
     * Tones are compared by equality when drawing: RED and AMBER get the hazard stripe, and each
     * of these four picks its own lamp cell, while any other colour uses the fifth cell.
     */
    static final int RED = 0xFFFF4B3E, AMBER = 0xFFFF9A1F, GREEN = 0xFF3DDC4A, BLUE = 0xFF3B82F6;
    static final int GREY = 0xFF9A9CA3;
    private static final Identifier LOGO = Identifier.fromNamespaceAndPath("checkengine", "textures/gui/lamp.png");

    /**
     * Pixel height of one wrapped text line; used for section heights, for drawing, and for the
     * scroll step.
     */
    private static final int LINE = 10;

    enum Style {
        STRONG, TEXT, DIM;
    }

    record Line(String text, Style style) {
        static Line strong(String s) {
            return new Line(s, Style.STRONG);
        }

        static Line text(String s) {
            return new Line(s, Style.TEXT);
        }

        static Line dim(String s) {
            return new Line(s, Style.DIM);
        }
    }

    record Section(String title, int tone, String icon, List<Line> lines) {
    }

    /**
     * tip is optional hover text; the three-argument form leaves it null, and button() adds a
     * tooltip only when it is set.
     */
    record Btn(String label, Runnable run, boolean primary, String tip) {
        Btn(String label, Runnable run, boolean primary) {
            this(label, run, primary, null);
        }
    }

    private final int tone;
    private final String headline, code, codeLabel;
    private final List<Section> sections;
    private final List<Btn> buttons;
    private final Runnable escape;

    private int cardX, cardY, cardW, cardH, buttonRows = 1;
    private int contentHeight, scroll;
    private boolean moreOpen;

    DashScreen(int tone, String headline, String code, String codeLabel,
            List<Section> sections, List<Btn> buttons, Runnable escape) {
        super(Component.literal(headline));
        this.tone = tone;
        this.headline = headline;
        this.code = code;
        this.codeLabel = codeLabel;
        this.sections = sections;
        this.buttons = buttons;
        this.escape = escape;
    }

    /**
     * Section text wraps at the card width less 40 pixels.
     */
    private int textWidth() {
        return cardW - 40;
    }

    private java.util.List<net.minecraft.util.FormattedCharSequence> wrap(Line l) {
        // Bold lines are split with bold styling, so the wrap width matches the wider glyphs that
        // are actually drawn.
        Component c = Component.literal(l.text()).withStyle(l.style() == Style.STRONG
                ? net.minecraft.ChatFormatting.BOLD : net.minecraft.ChatFormatting.RESET);
        return font.split(c, textWidth());
    }

    /**
     * This must agree with extractBackground, where the title sits at sy+7 and the first line at
     * sy+20. Example: two lines, one wrapping to 3 rows and one to 1 row, give 20 + 4*10 + 4 = 64
     * pixels.
     */
    private int sectionHeight(Section s) {
        int h = 20; // padding + header row
        for (Line l : s.lines()) {
            h += wrap(l).size() * LINE;
        }
        return h + 4;
    }

    @Override
    protected void init() {
        // 72% of the window width, clamped to 320..400 and never wider than the window less 16.
        // Example: width 1000 gives 720, clamped to 400; width 300 gives 216, raised to 320, then
        // cut to 284.
        cardW = Math.min(width - 16, Math.max(320, Math.min(400, (int) (width * 0.72))));
        cardX = (width - cardW) / 2;

        int content = 0;
        for (Section s : sections) {
            content += sectionHeight(s) + 5;
        }

        // primary buttons are laid out left to right, wrapping onto a new line when the card is full
        List<Btn> row = row();
        int avail = cardW - 24;
        java.util.List<java.util.List<Btn>> lines = new java.util.ArrayList<>();
        java.util.List<Btn> line = new java.util.ArrayList<>();
        int lineW = 0;
        for (Btn b : row) {
            if (!b.primary()) {
                continue; // small buttons always sit right-aligned on the shared line below
            }
            int w = buttonWidth(b);
            // A new line starts only when the current line already has a button, so a single
            // button wider than the space still gets placed.
            if (!line.isEmpty() && lineW + 6 + w > avail) {
                lines.add(line);
                line = new java.util.ArrayList<>();
                lineW = 0;
            }
            lineW += (line.isEmpty() ? 0 : 6) + w;
            line.add(b);
        }
        lines.add(line);
        // the small row has to fit BESIDE the primaries or it gets its own line below them
        int smallW = rowWidth(row.stream().filter(x -> !x.primary()).toList());
        boolean smallOwnRow = smallW > 0 && !line.isEmpty() && lineW + 12 + smallW > avail;
        buttonRows = lines.size() + (smallOwnRow ? 1 : 0);
        contentHeight = content;
        // 50 for the header, the content, 2 for padding, 28 for the button row and 16 for the
        // footer, plus 24 for each extra button row, capped at the window height less 12; content
        // that doesn't fit scrolls.
        cardH = Math.min(height - 12, 50 + content + 2 + 28 + 16 + (buttonRows - 1) * 24);
        cardY = Math.max(6, (height - cardH) / 2);

        // by is the top of the bottom button row; firstY starts at the topmost row and moves down
        // 24 per row.
        int by = cardY + cardH - 16 - 25;
        int firstY = by - (buttonRows - 1) * 24;
        for (int i = 0; i < lines.size(); i++) {
            int x = cardX + 12;
            for (Btn b : lines.get(i)) {
                int w = buttonWidth(b);
                addRenderableWidget(button(b, x, firstY, w));
                x += w + 6;
            }
            if (i < lines.size() - 1) {
                firstY += 24;
            }
        }
        if (smallOwnRow) {
            firstY += 24;
        }
        int right = cardX + cardW - 12;
        List<Btn> small = row.stream().filter(b -> !b.primary()).toList();
        // Small buttons are placed from the right edge leftwards in reverse, so they read in
        // declared order from left to right, 5 pixels apart.
        for (int i = small.size() - 1; i >= 0; i--) {
            Btn b = small.get(i);
            int w = buttonWidth(b);
            right -= w;
            addRenderableWidget(button(b, right, firstY, w));
            right -= 5;
        }
    }

    /** The buttons to show. A small "Get help" button is added at the end when the pack has a
     *  support link. When the primaries don't fit the card, or there are many small ones, a
     *  "More..." drawer holds the small ones. */
    private List<Btn> row() {
        List<Btn> buttons = new java.util.ArrayList<>(this.buttons);
        // The pack info is loaded on every call, which means on every init and every drawer
        // toggle.
        String help = PackInfo.load(FMLPaths.GAMEDIR.get()).supportLink();
        if (help != null) {
            buttons.add(new Btn("Get help", () -> Util.getPlatform().openUri(help), false, help));
        }
        List<Btn> primary = new java.util.ArrayList<>(buttons.stream().filter(Btn::primary).toList());
        List<Btn> small = new java.util.ArrayList<>(buttons.stream().filter(b -> !b.primary()).toList());
        Btn moreButton = new Btn("More...", () -> {}, false);
        // too many to fit the card: move primaries, last-declared first, to the front of the
        // small ones until the rest fit next to "More..."
        while (primary.size() > 1 && rowWidth(primary) + 6 + buttonWidth(moreButton) > cardW - 24) {
            Btn last = primary.remove(primary.size() - 1);
            small.add(0, new Btn(last.label(), last.run(), false, last.tip()));
        }
        boolean moved = primary.size() < buttons.stream().filter(Btn::primary).count();
        // With fewer than three small buttons and no primaries moved, the declared list is
        // returned as is, plus "Get help" if added, and no drawer is shown.
        if (small.size() < 3 && !moved) {
            return buttons; // everything fits as declared
        }
        List<Btn> out = new java.util.ArrayList<>();
        // With the drawer closed, the primaries and "More..." are shown. With it open, every small
        // button is shown as a primary, plus a "Back" that closes it. Both toggles call
        // rebuildWidgets, which runs init, and so row(), again.
        if (!moreOpen) {
            out.addAll(primary);
            out.add(new Btn("More...", () -> { moreOpen = true; rebuildWidgets(); }, false));
        } else {
            small.forEach(b -> out.add(new Btn(b.label(), b.run(), true, b.tip())));
            out.add(new Btn("Back", () -> { moreOpen = false; rebuildWidgets(); }, false));
        }
        return out;
    }

    private int rowWidth(List<Btn> row) {
        int w = 0;
        for (Btn b : row) {
            w += buttonWidth(b) + 6;
        }
        // Sums the widths with a 6-pixel gap between buttons; the trailing gap is removed, and an
        // empty list gives 0.
        return Math.max(0, w - 6);
    }

    private Button button(Btn b, int x, int y, int w) {
        Button.Builder builder = Button.builder(label(b), btn -> safely(b.run()))
                .bounds(x, y, w, 20);
        if (b.tip() != null) {
            builder.tooltip(Tooltip.create(Component.literal(b.tip())));
        }
        return builder.build();
    }

    private Component label(Btn b) {
        return b.primary()
                ? Component.literal(b.label()).withStyle(net.minecraft.ChatFormatting.BOLD)
                : Component.literal(b.label());
    }

    private int buttonWidth(Btn b) {
        // Primary buttons are at least 70 pixels wide (label plus 20); small ones are at least 50
        // (label plus 14). Primary labels are bold, so they measure wider.
        return b.primary() ? Math.max(70, font.width(label(b)) + 20)
                : Math.max(50, font.width(label(b)) + 14);
    }

    private int panelsBottom() {
        // Leaves 16 pixels for the footer and 30 for the bottom button row, plus 24 for each extra
        // row, matching the height added in init.
        return cardY + cardH - 16 - 30 - (buttonRows - 1) * 24;
    }

    private int maxScroll() {
        // The visible band runs from cardY+48 to panelsBottom; scrolling is possible only when the
        // content, plus 2 pixels of padding, is taller than that band.
        return Math.max(0, contentHeight + 2 - (panelsBottom() - (cardY + 48)));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (maxScroll() == 0) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // Each wheel notch moves 20 pixels; a positive scrollY (wheel up) lowers the offset, which
        // is clamped to 0..maxScroll.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (scrollY * LINE * 2)));
        return true;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
        super.extractBackground(g, mx, my, partial);
        int x = cardX, y = cardY, w = cardW, h = cardH;

        // card: a one-pixel bevel ring, a subtle vertical weave, tone ribbon on top
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF34363B);
        g.fillGradient(x, y, x + w, y + h, 0xFF232428, 0xFF131416);
        for (int i = 0; i < w; i += 3) {
            g.fill(x + i, y, x + i + 1, y + h, 0x07FFFFFF);
        }
        boolean warning = tone == RED || tone == AMBER;
        if (warning) {
            g.fill(x, y, x + w, y + 4, 0xFF141414);
            // Builds a 4-pixel hazard stripe: every 12 pixels a 6-pixel segment, shifted one pixel
            // left on each lower row so the segments slant; a and b clip each segment to the card.
            for (int row = 0; row < 4; row++) {
                for (int sx = -8; sx < w; sx += 12) {
                    int a = Math.max(0, sx + (3 - row));
                    int b = Math.min(w, sx + (3 - row) + 6);
                    if (b > a) {
                        g.fill(x + a, y + row, x + b, y + row + 1, tone);
                    }
                }
            }
        } else {
            g.fill(x, y, x + w, y + 2, tone);
        }

        // header: the lamp sprite for this tone, switching between its on and off cells
        int lx = x + 12, ly = y + 12;
        // Flips every 550 milliseconds, so the lamp blinks.
        boolean on = (net.minecraft.util.Util.getMillis() / 550) % 2 == 0;
        // Each tone has an on cell and an off cell, making ten cells. Example: AMBER while off
        // gives 1*2+1 = 3, read from u = 384.
        int cell = (tone == RED ? 0 : tone == AMBER ? 1 : tone == GREEN ? 2 : tone == BLUE ? 3 : 4) * 2 + (on ? 0 : 1);
        g.blit(RenderPipelines.GUI_TEXTURED, LOGO, lx - 6, ly - 6, cell * 128, 0, 44, 44, 128, 128, 1280, 128);
        g.text(font, Component.literal("CHECK ENGINE").withStyle(net.minecraft.ChatFormatting.BOLD), x + 54, y + 14, 0xFFE8E8EA);
        g.text(font, Component.literal(headline).withStyle(net.minecraft.ChatFormatting.BOLD), x + 54, y + 27, tone);
        if (code != null) {
            int cw = font.width(code) + 12;
            int cx = x + w - 12 - cw;
            g.fill(cx - 1, y + 11, cx + cw + 1, y + 27, 0xFF33353A);
            g.fill(cx, y + 12, cx + cw, y + 26, 0xFF0A0B0C);
            g.text(font, code, cx + 6, y + 15, tone, false);
            if (codeLabel != null) {
                small(g, codeLabel, x + w - 12, y + 30, GREY, true);
            }
        }

        // scrollable panels area
        int top = y + 48, limit = panelsBottom();
        // The offset is clamped again here because the content or window size may have changed
        // since the last scroll.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
        g.enableScissor(x, top, x + w, limit);
        int sy = top + 2 - scroll;
        for (Section s : sections) {
            int sh = sectionHeight(s);
            int bottom = sy + sh;
            // Only sections overlapping the visible band are painted, but sy advances past every
            // section, so positions below stay correct.
            if (bottom > top && sy < limit) {
                g.fill(x + 10, sy + 1, x + w - 10, bottom + 1, 0x60000000);
                g.fillGradient(x + 10, sy, x + w - 10, bottom, 0xFF26272B, 0xFF212226);
                g.fill(x + 13, sy, x + w - 13, sy + 1, 0xFF34363B);

                badge(g, x + 16, sy + 6, s.tone(), s.icon());
                screw(g, x + w - 16, sy + 3);
                screw(g, x + w - 16, bottom - 5);

                g.text(font, Component.literal(s.title()).withStyle(net.minecraft.ChatFormatting.BOLD), x + 30, sy + 7, s.tone());
                // The first line sits at sy+20, the same 20 pixels that sectionHeight reserves for
                // the header.
                int ty = sy + 8 + LINE + 2;
                for (Line l : s.lines()) {
                    int color = l.style() == Style.DIM ? GREY : 0xFFE8E8EA;
                    for (net.minecraft.util.FormattedCharSequence part : wrap(l)) {
                        g.text(font, part, x + 30, ty, color);
                        ty += LINE;
                    }
                }
            }
            sy = bottom + 5;
        }
        g.disableScissor();

        // scrollbar
        if (maxScroll() > 0) {
            int track = limit - top;
            // The thumb size follows visible over total height, with a 12-pixel minimum. Example:
            // a track of 100 and maxScroll of 100 give 100*100/200 = 50.
            int thumb = Math.max(12, track * track / (track + maxScroll()));
            int ty = top + (track - thumb) * scroll / maxScroll();
            g.fill(x + w - 6, top, x + w - 4, limit, 0xFF26272B);
            g.fill(x + w - 6, ty, x + w - 4, ty + thumb, 0xFF6A6D74);
        }

        // footer: the Check Engine logo and name on the left
        int fy = y + h - 15;
        g.fill(x, fy - 1, x + w, fy, 0xFF2A2C30);
        g.fill(x, fy, x + w, y + h, 0xFF0F1012);
        g.blit(RenderPipelines.GUI_TEXTURED, UAN, x + 10, fy + 3, 0, 0, 9, 9, 32, 32, 32, 32);
        small(g, "Check Engine", x + 23, fy + 5, GREY, false);
    }

    private static final Identifier UAN = Identifier.fromNamespaceAndPath("checkengine", "textures/gui/uan.png");

    private static int dim(int color) {
        return 0xFF000000 | ((color >> 1) & 0x7F7F7F); // the colour at half brightness, fully opaque
    }

    /** A filled disc, drawn as scanlines. */
    private static void disc(GuiGraphicsExtractor g, int cx, int cy, double r, int color) {
        int ri = (int) Math.ceil(r);
        for (int dy = -ri; dy < ri; dy++) {
            double yy = dy + 0.5;
            if (Math.abs(yy) > r) {
                continue;
            }
            int half = (int) Math.round(Math.sqrt(r * r - yy * yy));
            g.fill(cx - half, cy + dy, cx + half, cy + dy + 1, color);
        }
    }

    /** A small square badge with clipped corners and the icon glyph centred on it. */
    private void badge(GuiGraphicsExtractor g, int x, int y, int color, String icon) {
        g.fill(x + 1, y, x + 9, y + 10, color);
        g.fill(x, y + 1, x + 10, y + 9, color);
        // Centres the glyph on the 10-pixel badge by shifting it left by half its width.
        g.text(font, icon, x + 5 - font.width(icon) / 2, y + 1, 0xFF111111, false);
    }

    private static void screw(GuiGraphicsExtractor g, int x, int y) {
        g.fill(x, y, x + 3, y + 3, 0xFF6A6D74);
        g.fill(x + 1, y + 1, x + 2, y + 2, 0xFF2A2C30);
    }

    private void small(GuiGraphicsExtractor g, String s, int x, int y, int color, boolean rightAlign) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // Draws at 75% size. When right-aligned, the text is offset by its full width before
        // scaling, so its right edge lands on x.
        g.pose().scale(0.75f, 0.75f);
        g.text(font, s, rightAlign ? -font.width(s) : 0, 0, color, false);
        g.pose().popMatrix();
    }

    @Override
    public void onClose() {
        // Closing runs the screen's own escape action rather than the default close, so each
        // caller decides where Escape leads.
        safely(escape);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Builds a list of plain text lines.
     */
    static List<Line> lines(String... texts) {
        List<Line> out = new ArrayList<>();
        for (String t : texts) {
            out.add(Line.text(t));
        }
        return out;
    }

    /** Runs a button action; a failure is logged instead of crashing the game. */
    private static void safely(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            CheckEngine.LOGGER.warn("Check Engine: that button didn't work", e);
        }
    }
}
