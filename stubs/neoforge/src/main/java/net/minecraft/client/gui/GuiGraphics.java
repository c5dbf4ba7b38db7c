// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * The 1.21.1 drawing surface. Nothing is drawn: the text put on screen is recorded with its place,
 * leaving out text that a scissor (or the screen's edge) cuts off.
 */
public class GuiGraphics {
    /** One piece of text drawn. */
    public record Text(int x, int y, String text) {}

    private final List<Text> drawn = new ArrayList<>();
    private final Deque<int[]> clips = new ArrayDeque<>();

    public GuiGraphics(int width, int height) {
        clips.push(new int[] {0, 0, width, height});
    }

    /** What was drawn, in drawing order. */
    public List<Text> drawn() {
        return drawn;
    }

    void record(String s, float x, float y) {
        int[] c = clips.peek();
        if (s.isBlank() || y + 9 <= c[1] || y >= c[3] || x >= c[2]) return;
        drawn.add(new Text(Math.round(x), Math.round(y), s));
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {}

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null) record(text, x, y);
        return x + font.width(text);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        record(text.plain(), x, y);
        return x + font.width(text.plain());
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        String s = text.getString();
        drawString(font, s, x - font.width(s) / 2, y, color);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        int[] c = clips.peek();
        clips.push(new int[] {Math.max(x0, c[0]), Math.max(y0, c[1]), Math.min(x1, c[2]), Math.min(y1, c[3])});
    }

    public void disableScissor() {
        if (clips.size() > 1) clips.pop();
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {}
}
