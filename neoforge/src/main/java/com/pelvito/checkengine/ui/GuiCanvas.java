package com.pelvito.checkengine.ui;

import com.pelvito.checkengine.core.ui.kit.Canvas;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * A {@link Canvas} that forwards each primitive to the live {@code GuiGraphics};
 * {@link #measuring} answers only {@code width}, drawing nothing.
 */
public final class GuiCanvas implements Canvas {
    private final GuiGraphics g; private final Font font;
    public GuiCanvas(GuiGraphics g, Font font) { this.g = g; this.font = font; }

    /**
     * Alpha is forced opaque, so callers pass plain 0xRRGGBB, and any alpha bits they give are
     * overridden.
     */
    @Override public void fill(int x0, int y0, int x1, int y1, int rgb) { g.fill(x0, y0, x1, y1, 0xFF000000 | rgb); }

    /**
     * The false argument draws the text without a shadow.
     */
    @Override public void text(String s, int x, int y, int rgb) { g.drawString(font, s, x, y, 0xFF000000 | rgb, false); }

    @Override public int width(String s) { return font.width(s); }

    /**
     * Maps onto the GuiGraphics scissor stack, so every clip must be paired with an unclip.
     */
    @Override public void clip(int x0, int y0, int x1, int y1) { g.enableScissor(x0, y0, x1, y1); }

    @Override public void unclip() { g.disableScissor(); }

    /** A measure-only canvas: {@code width} is real, everything else draws nothing. */
    public static Canvas measuring(Font font) {
        // Lets layout be measured with only a Font, when there is no GuiGraphics to draw on.
        return new Canvas() {
            @Override public void fill(int x0, int y0, int x1, int y1, int rgb) {}
            @Override public void text(String s, int x, int y, int rgb) {}
            @Override public int width(String s) { return font.width(s); }
            @Override public void clip(int x0, int y0, int x1, int y1) {}
            @Override public void unclip() {}
        };
    }
}
