// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Draws nothing: it records the text drawn, where it was drawn, so the host can print it. Text
 * outside the current scissor area (or the screen) is not recorded, as it would not be seen.
 */
public class GuiGraphics {
    /** One piece of text drawn, at its top-left corner. */
    public record Drawn(int x, int y, String text) {}

    private final List<Drawn> drawn = new ArrayList<>();
    private final Deque<int[]> scissor = new ArrayDeque<>();
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft) {
        scissor.push(new int[] {0, 0, minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_()});
    }

    public List<Drawn> drawn() {
        return drawn;
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {}

    /** fillGradient */
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}

    /** blit */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {}

    /** enableScissor: clips to this area within the one already set. */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        int[] c = scissor.peek();
        scissor.push(new int[] {Math.max(x1, c[0]), Math.max(y1, c[1]), Math.min(x2, c[2]), Math.min(y2, c[3])});
    }

    /** disableScissor */
    public void m_280618_() {
        if (scissor.size() > 1) scissor.pop();
    }

    /** drawString; returns where the text ends. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        int width = font.m_92895_(text);
        int[] c = scissor.peek();
        // Seen when the middle of the line lies inside the area and some of its width does.
        if (!text.isBlank() && y + 4 >= c[1] && y + 4 < c[3] && x < c[2] && x + width > c[0]) {
            drawn.add(new Drawn(x, y, text));
        }
        return x + width + (shadow ? 1 : 0);
    }

    /** drawString */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    /** drawString */
    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280056_(font, text.getString(), x, y, color, true);
    }

    /** drawString */
    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return m_280056_(font, text.text(), x, y, color, true);
    }

    /** drawCenteredString */
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        String s = text.getString();
        m_280056_(font, s, centerX - font.m_92895_(s) / 2, y, color, true);
    }
}
