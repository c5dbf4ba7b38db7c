// Stand-in for the host game: Minecraft, as NeoForge runs it (the newer drawing surface).
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/** Records its text on the GuiGraphics it was made for, placed through its pose. */
public class GuiGraphicsExtractor {
    private final GuiGraphics target;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(GuiGraphics target) {
        this.target = target;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    private void record(String s, int x, int y) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        target.record(s, at.x, at.y);
    }

    /**
     * Draws nothing in this stub, unlike the game, which fills the rectangle with the colour;
     * fillGradient and blit below likewise draw nothing here.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {}

    public void fillGradient(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {}

    public void text(Font font, Component text, int x, int y, int color) {
        record(text.getString(), x, y);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null) record(text, x, y);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        record(text.plain(), x, y);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        target.enableScissor((int) a.x, (int) a.y, (int) b.x, (int) b.y);
    }

    public void disableScissor() {
        target.disableScissor();
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
            int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {}
}
