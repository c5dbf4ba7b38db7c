package com.pelvito.checkengine.client;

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

public final class CeToast implements Toast {

  /**
   * Text wraps at WIDTH - 16 = 204, which leaves LEFT (8) of margin on each side.
   */
  private static final int WIDTH = 220;
  /** How long it shows. */
  private static final int SHOWN_MS = 7_000;

  // Shared by drawing and measuring, so the reported height matches what is
  // drawn.
  private static final int LEFT = 8;
  /**
   * Starts below the title, drawn at y 8, and the lamp at y 5.
   */
  private static final int FIRST_LINE = 22;

  private final List<StartNotice.Line> lines;
  private final boolean slower;
  private final int height;

  public CeToast(List<StartNotice.Line> lines) {
    // Copied, so later changes to the caller's list don't alter the toast. List.copyOf also
    // rejects null lines.
    this.lines = List.copyOf(lines);
    // A single SLOWER line is enough to switch the lamp from worked to warning.
    this.slower = lines.stream().anyMatch(l -> l.kind() == StartNotice.Kind.SLOWER);
    // Measured once up front; +5 leaves room below the last line.
    this.height = layout(GuiCanvas.measuring(Minecraft.getInstance().font)) + 5;
  }

  /** A toast with a single "fixed" line. */
  public static CeToast fixed(String text) {
    return new CeToast(List.of(
        new StartNotice.Line(StartNotice.Kind.FIXED, text)));
  }

  @Override
  public int width() {
    return WIDTH;
  }

  @Override
  public int height() {
    return height;
  }

  /**
   * Lays out the lines from FIRST_LINE down and returns the y below the last
   * one; used both to draw and to measure.
   */
  private int layout(Canvas c) {
    int y = FIRST_LINE;
    for (StartNotice.Line l : lines) {
      y = switch (l.kind()) {
        // Kit.text returns the y below the wrapped text, which chains each line under the last.
        case FIXED -> Kit.text(c, LEFT, y, WIDTH - 16, new Object[]{"\u2713 " + l.text(), Kit.GREEN});
        case SLOWER -> Kit.text(c, LEFT, y, WIDTH - 16, new Object[]{"\u2191 " + l.text(), Kit.AMBER});
        // Other kinds get no symbol and plain light text.
        default -> Kit.text(c, LEFT, y, WIDTH - 16, new Object[]{l.text(), Kit.TEXT});
      };
    }
    return y;
  }


  private void draw(GuiGraphics g, Font font) {
    Canvas c = new GuiCanvas(g, font);
    Kit.card(c, new Kit.Rect(0, 0, width(), height()));
    if (slower) {
      Kit.lampWarning(c, LEFT, 5);
    } else {
      Kit.lampWorked(c, LEFT, 5);
    }
    // Offset 19 past LEFT, at x 27, so the title clears the lamp.
    c.text("Check Engine", LEFT + 19, 8, Kit.TEXT);
    // This is the same layout used for measuring, so the drawing fits height().
    layout(c);
  }

  @Override
  public Visibility render(GuiGraphics g, ToastComponent toasts, long ms) {
    draw(g, toasts.getMinecraft().font);
    // ms is the time the toast has been showing. It hides once 7000 ms have passed.
    return ms < SHOWN_MS ? Visibility.SHOW : Visibility.HIDE;
  }
}
