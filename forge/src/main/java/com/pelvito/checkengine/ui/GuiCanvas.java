/*
 * Adapts the Canvas drawing calls to Minecraft's GuiGraphics, sending fills, text and clipping to
 * the graphics object and width queries to the font, both given at construction. The measuring
 * canvas keeps only the width query and ignores every drawing call, so layout can be worked out
 * without painting anything.
 */
package com.pelvito.checkengine.ui;

import com.pelvito.checkengine.core.ui.kit.Canvas;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** A {@link Canvas} that draws with Minecraft's {@code GuiGraphics}. */
public final class GuiCanvas implements Canvas {
    private final GuiGraphics g;
    private final Font font;

    public GuiCanvas(GuiGraphics g, Font font) {
        this.g = g;
        this.font = font;
    }

    @Override public void fill(int x1, int y1, int x2, int y2, int rgb) {
        // Callers pass plain RGB; OR-ing in 0xFF000000 forces full alpha, so 0x3B82F6 draws as the
        // opaque 0xFF3B82F6.
        g.m_280509_(x1, y1, x2, y2, 0xFF000000 | rgb);
    }

    @Override public void text(String s, int x, int y, int rgb) {
        // The trailing false draws the text without a shadow.
        g.m_280056_(font, s, x, y, 0xFF000000 | rgb, false);
    }

    @Override public int width(String s) { return font.m_92895_(s); }

    /**
     * Each clip should be matched by an unclip, as DashScreen does around each body draw.
     */
    @Override public void clip(int x1, int y1, int x2, int y2) { g.m_280588_(x1, y1, x2, y2); }

    @Override public void unclip() { g.m_280618_(); }

    /** A canvas that draws nothing and only measures text. */
    public static Canvas measuring(Font font) {
        return new Canvas() {
            @Override public void fill(int a, int b, int c, int d, int rgb) {}
            @Override public void text(String s, int x, int y, int rgb) {}
            @Override public int width(String s) { return font.m_92895_(s); }
            @Override public void clip(int a, int b, int c, int d) {}
            @Override public void unclip() {}
        };
    }
}
