/*
 * Draws the kit's Canvas calls onto an AWT Graphics2D, multiplying grid-cell coordinates by a
 * fixed scale so each cell becomes a square block of pixels. Text drawing and measuring go to the
 * given Letters. The clip that the graphics hold at construction is the baseline that every clip
 * and unclip returns to.
 */
package com.pelvito.checkengine.core.intercept;

import com.pelvito.checkengine.core.ui.kit.Canvas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;

/** A {@link Canvas} over AWT graphics, in grid cells scaled to pixels. */
final class AwtCanvas implements Canvas {
    private final Graphics2D g;
    private final Letters letters;
    private final int scale;
    private final Shape noClip;

    AwtCanvas(Graphics2D g, Letters letters, int scale) {
        this.g = g;
        this.letters = letters;
        this.scale = scale;
        noClip = g.getClip();
        // With antialiasing off, scaled cells keep hard, unblended edges.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    @Override public void fill(int x0, int y0, int x1, int y1, int rgb) {
        // Empty or inverted spans draw nothing; for example, fill(3, 2, 3, 5, c) returns at once.
        if (x1 <= x0 || y1 <= y0) return;
        // Masking drops the alpha byte, so every fill is opaque.
        g.setColor(new Color(rgb & 0xFFFFFF));
        g.fillRect(x0 * scale, y0 * scale, (x1 - x0) * scale, (y1 - y0) * scale);
    }

    @Override public void text(String text, int x, int y, int rgb) { letters.draw(g, text, x, y, rgb, scale); }

    @Override public int width(String text) { return letters.width(text); }

    // Absolute rectangles: each clip replaces the previous one.
    @Override public void clip(int x0, int y0, int x1, int y1) {
        g.setClip(noClip);
        // At scale 2, clip(1, 1, 4, 3) gives the pixel rectangle (2, 2, 6×4). An inverted span
        // clamps to zero width, which hides all drawing until the next clip or unclip.
        g.clipRect(x0 * scale, y0 * scale, Math.max(0, x1 - x0) * scale, Math.max(0, y1 - y0) * scale);
    }

    @Override public void unclip() { g.setClip(noClip); }
}
