/*
 * Draws a toast that lists start notices under a Check Engine header, with a warning lamp when any
 * notice is of kind SLOWER and a worked lamp otherwise. Its height is found once, in the
 * constructor, by running the same lay routine against a measuring canvas that draw later runs
 * against the real one. The toast stays visible until its elapsed time reaches seven seconds.
 */
package com.pelvito.checkengine.forge.client;

import com.pelvito.checkengine.core.scan.StartNotice;
import com.pelvito.checkengine.core.ui.kit.Canvas;
import com.pelvito.checkengine.core.ui.kit.Kit;
import com.pelvito.checkengine.ui.GuiCanvas;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;

/** A toast listing start notices under a Check Engine header. */
public final class CeToast implements Toast {

    private static final int WIDTH = 220;
    private static final int SHOWN_MS = 7000;
    /**
     * Text wraps at 204, which is WIDTH 220 less this left margin on both sides.
     */
    private static final int LEFT = 8;
    /**
     * The first notice starts below the header, whose text sits at y 8.
     */
    private static final int FIRST_LINE = 22;

    private final List<StartNotice.Line> lines;
    private final boolean slower;
    private final int height;

    public CeToast(List<StartNotice.Line> lines) {
        // The copy keeps later changes to the caller's list from altering the lines or the
        // measured height.
        this.lines = List.copyOf(lines);
        this.slower = lines.stream().anyMatch(l -> l.kind() == StartNotice.Kind.SLOWER);
        // Each Kit.text result becomes the y for the next line, so lay returns the bottom of the
        // text; with no lines the height is 22 + 5 = 27.
        this.height = lay(GuiCanvas.measuring(Minecraft.m_91087_().f_91062_)) + 5;
    }

    /** A toast with a single fixed line. */
    public static CeToast fixed(String text) {
        return new CeToast(List.of(new StartNotice.Line(StartNotice.Kind.FIXED, text)));
    }

    @Override public int m_7828_()  { return WIDTH; }
    /**
     * Both return values are fixed once the toast is built, so the size never changes while it
     * shows.
     */
    @Override public int m_94899_() { return height; }

    private int lay(Canvas c) {
        int y = FIRST_LINE;
        for (StartNotice.Line l : lines) {
            // FIXED lines get a green check, SLOWER lines an amber arrow, and any other kind plain
            // text with no prefix.
            y = switch (l.kind()) {
                case FIXED  -> Kit.text(c, LEFT, y, 204, "✓ " + l.text(), Kit.GREEN);
                case SLOWER -> Kit.text(c, LEFT, y, 204, "↑ " + l.text(), Kit.AMBER);
                default     -> Kit.text(c, LEFT, y, 204, l.text(), Kit.TEXT);
            };
        }
        return y;
    }

    private void draw(GuiGraphics g, Font font) {
        Canvas c = new GuiCanvas(g, font);
        Kit.card(c, new Kit.Rect(0, 0, m_7828_(), m_94899_()));
        if (slower) Kit.lampWarning(c, 8, 5); else Kit.lampWorked(c, 8, 5);
        c.text("Check Engine", 27, 8, Kit.TEXT);
        lay(c);
    }

    @Override
    public Visibility m_7172_(GuiGraphics g, ToastComponent toasts, long ms) {
        draw(g, toasts.m_94929_().f_91062_);
        // For example, 6999 ms keeps the toast shown and 7000 ms hides it.
        return ms < SHOWN_MS ? Visibility.SHOW : Visibility.HIDE;
    }
}
