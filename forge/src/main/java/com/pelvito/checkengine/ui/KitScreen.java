package com.pelvito.checkengine.ui;

import com.pelvito.checkengine.core.text.Lang;
import com.pelvito.checkengine.core.ui.kit.Canvas;
import com.pelvito.checkengine.core.ui.kit.Kit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Presents one frame of GuiGraphics as a {@link Canvas} every subclass draws with. Click targets
 * stay inside the {@link Kit} frame: {@link #click} returns an index and {@link #hot} reports
 * whether it is under the cursor or holds keyboard focus, so a subclass never sees a raw widget.
 * {@link #layout} registers the targets and sizes {@code maxScroll}; {@link #draw} draws the window
 * every frame at the current scroll position.
 */
public abstract class KitScreen extends Screen {
    /**
     * Indices returned by click are positions in this list, which is cleared on every rebuild, so
     * an index stays valid only until the next rebuild.
     */
    private final List<Button> targets = new ArrayList<>();
    /** Vertical scroll offset, in pixels; subclasses read and write it. */
    protected int scroll;
    /** Scroll range, set each layout from the content height; zero means it all fits. */
    protected int maxScroll;
    /**
     * Set by any key press and cleared by real cursor movement; focusedByKeys reports focus only
     * while it is set.
     */
    private boolean keys;
    /**
     * -1 means the cursor has not been seen yet, so the first noteMouse only records it and keeps
     * keyboard mode.
     */
    private int lastMouseX = -1;
    private int lastMouseY = -1;

    protected KitScreen(Component title) {
        super(title);
    }

    @Override
    protected void m_7856_() {
        Lang.use(Minecraft.m_91087_().m_91102_().m_264236_());
        targets.clear();
        // Clamped against the previous range first so layout never runs at an offset beyond the
        // old content.
        scroll = Math.max(0, Math.min(maxScroll, scroll));
        layout(GuiCanvas.measuring(f_96547_));
        // layout sized the range from the full height; keep a clamped restore inside it
        scroll = Math.max(0, Math.min(maxScroll, scroll));
    }

    /**
     * Lays out the window, registering each click target and recording {@link #maxScroll} from the
     * content extent.
     */
    protected abstract void layout(Canvas canvas);

    /**
     * Draws the window every frame at the current {@link #scroll}.
     *
     * @param canvas the frame presented through the Kit
     * @param mx the mouse x position in screen pixels
     * @param my the mouse y position in screen pixels
     */
    protected abstract void draw(Canvas canvas, int mx, int my);

    /**
     * Adds a button to the frame, and clicking it runs the action. The box is clipped to
     * {@code within} (the viewport), so neither the button's draw nor its hit box leaves the
     * viewport.
     *
     * @param box the button rectangle before clipping
     * @param within the viewport to clip to, or {@code null} to leave the rectangle whole
     * @param says the button label
     * @param run the action run when the button is clicked
     * @return the target index to pass to {@link #hot}.
     */
    protected final int click(Kit.Rect box, Kit.Rect within, String says, Runnable run) {
        // Clipping example: a box spanning x 10 to 110 inside a viewport ending at 50 keeps x 10
        // to 50, a width of 40.
        int x0 = box.x();
        int y0 = box.y();
        int x1 = box.right();
        int y1 = box.bottom();
        if (within != null) {
            x0 = Math.max(x0, within.x());
            y0 = Math.max(y0, within.y());
            x1 = Math.min(x1, within.right());
            y1 = Math.min(y1, within.bottom());
        }
        // A null label becomes an empty caption; a box clipped to nothing gets width or height 0
        // rather than a negative size.
        Button b = Button.m_253074_(Component.m_237113_(says == null ? "" : says), x -> run.run())
                .m_252987_(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0))
                .m_253136_();
        // a button clipped to nothing is disabled and hidden
        b.f_93623_ = x1 > x0 && y1 > y0;
        b.f_93624_ = b.f_93623_;
        targets.add(b);
        m_7787_(b);
        return targets.size() - 1;
    }

    /**
     * Whether the target is under the cursor, or holds focus.
     *
     * @param index the target index returned by {@link #click}
     * @param mx the mouse x position in screen pixels
     * @param my the mouse y position in screen pixels
     * @return {@code true} if the control is active.
     */
    protected final boolean hot(int index, int mx, int my) {
        // An out-of-range index, such as one kept from before a rebuild, reads as not hot instead
        // of throwing.
        if (index < 0 || index >= targets.size()) {
            return false;
        }
        // Hover is tested against the given mouse position rather than the button's own flag, which
        // it only updates in its render. `f_93623_` keeps a disabled button from reporting hover.
        Button b = targets.get(index);
        // The hit test is half-open, so with x 10 and width 40, x 50 is outside.
        return b.f_93623_
                && (b.m_93696_() || mx >= b.m_252754_() && my >= b.m_252907_()
                        && mx < b.m_252754_() + b.m_5711_() && my < b.m_252907_() + b.m_93694_());
    }

    /**
     * Whether the target holds focus while the keyboard is in use.
     *
     * @param index the target index returned by {@link #click}
     * @return {@code true} if the control holds keyboard focus.
     */
    protected final boolean focusedByKeys(int index) {
        // Focus alone is not enough; without keyboard mode, focus left by a mouse click is not
        // reported.
        return keys && index >= 0 && index < targets.size() && targets.get(index).f_93623_ && targets.get(index).m_93696_();
    }

    /**
     * Records the cursor position. Keyboard mode is dropped whenever the cursor truly moves, once it
     * has been seen at least once.
     *
     * @param mx the current mouse x position in screen pixels
     * @param my the current mouse y position in screen pixels
     */
    protected final void noteMouse(int mx, int my) {
        // An unchanged position returns early, so a still cursor never ends keyboard mode.
        if (mx == lastMouseX && my == lastMouseY) {
            return;
        }
        if (lastMouseX >= 0) {
            keys = false;
        }
        lastMouseX = mx;
        lastMouseY = my;
    }

    /**
     * Scrolls the window by the given delta, held to the range {@link #layout} sized.
     *
     * @param px the scroll offset in pixels to add to {@link #scroll}
     */
    protected final void scrollBy(int px) {
        // Example: scroll 95, range 100, px 20 gives 100; a delta that lands on the same offset
        // skips the rebuild.
        int next = Math.max(0, Math.min(maxScroll, scroll + px));
        if (next == scroll) {
            return;
        }
        scroll = next;
        // rebuild so the click targets follow the new scroll position
        m_232761_();
    }

    @Override
    public boolean m_6050_(double mx, double my,  double amt) {
        // A zero range means everything fits, so the wheel goes to the default handling.
        if (maxScroll == 0) {
            return super.m_6050_(mx, my, amt);
        }
        // Each unit of amt moves 20 pixels, and a positive amt lowers the offset: amt 1 gives -20.
        scrollBy((int) (-amt * 10 * 2));
        return true;
    }

    /**
     * Handles the copy shortcut.
     *
     * @return {@code true} if the copy was consumed.
     */
    protected boolean copyKey() {
        return false;
    }

    /**
     * Handles a typed character.
     *
     * @param text the typed character as a string
     * @return {@code true} if the character was consumed.
     */
    protected boolean typed(String text) {
        return false;
    }

    /**
     * Handles backspace.
     *
     * @return {@code true} if the erase was consumed.
     */
    protected boolean erase() {
        return false;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Any key press enters keyboard mode, even one a handler below consumes.
        keys = true;

        // The copy shortcut is offered first, then backspace; a handler returning false passes the
        // key to the default handling.
        if (Screen.m_96632_(key) && copyKey()) {
            return true;
        }

        // 259 is backspace
        if (key == 259 && erase()) {
            return true;
        }

        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_5534_(char ch, int code) {
        // A subclass sees each character first; unconsumed characters reach the default handling.
        if (typed(String.valueOf(ch))) {
            return true;
        }
        return super.m_5534_(ch, code);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // Dimmed backdrop first, then the window, then the widgets.
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xB00B0D12);
        // A new canvas wraps each frame's graphics, and it is drawn before the widgets so they
        // stay on top.
        draw(new GuiCanvas(g, f_96547_), mx, my);
        super.m_88315_(g, mx, my, partial);
    }

    @Override
    public boolean m_7043_() {
        return true;
    }
}
