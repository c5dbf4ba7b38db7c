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
import org.lwjgl.glfw.GLFW;

/**
 * The base screen for the kit-drawn dialogs, so each only describes its page
 * while this supplies what they share: the language switch, laying the page
 * out on a measuring canvas, turning the layout's frames into real, focusable
 * buttons, scrolling with the wheel, and drawing the page over a dim fill.
 *
 * <p>{@link #click} carries the layout's frames over into buttons. Whether the
 * keyboard or the mouse was used last decides if a focused button shows as
 * taken by the keys.
 */
public abstract class KitScreen extends Screen {

    private final List<Button> targets = new ArrayList<>();

    /** How far the page has been scrolled, in pixels, and how far it can go.
     *  Set by the subclass in its layout; the wheel reads them. */
    protected int scroll;
    protected int maxScroll;

    /** Whether the keyboard, rather than the mouse, was used last. */
    private boolean keys;
    private int lastMouseX = -1;
    private int lastMouseY = -1;

    protected KitScreen(Component title) {
        super(title);
    }

    @Override
    protected void init() {
        Lang.use(Minecraft.getInstance().getLanguageManager().getSelected());
        // The list is emptied on every init (opening, resize, rebuildWidgets), so the indices that
        // click returns start again at 0 each layout and are valid only until the next one.
        targets.clear();
        // Clamped before layout so the subclass never lays out at a scroll beyond the range the
        // previous layout measured, such as after a resize.
        scroll = Math.max(0, Math.min(maxScroll, scroll));
        layout(GuiCanvas.measuring(font));
        // The layout may have changed maxScroll; clamp the scroll again.
        scroll = Math.max(0, Math.min(maxScroll, scroll));
    }

    /** Each subclass lays its page out onto a measuring {@link Canvas}, so its
     *  buttons are exactly as wide as the current language needs. */
    protected abstract void layout(Canvas canvas);

    /** Draws the page at the scroll {@link #layout} measured. */
    protected abstract void draw(Canvas canvas, int mouseX, int mouseY);

    /** Puts {@code says} on {@code box} while the button is cut off to
     *  {@code press} (when given), so a part outside that bound can never be
     *  pressed. Returns the index {@link #hot} reads back. */
    protected final int click(Kit.Rect box, Kit.Rect press, String says, Runnable run) {
        int x0 = box.x();
        int y0 = box.y();
        int x1 = box.right();
        int y1 = box.bottom();
        if (press != null) {
            x0 = Math.max(x0, press.x());
            y0 = Math.max(y0, press.y());
            x1 = Math.min(x1, press.right());
            y1 = Math.min(y1, press.bottom());
        }
        Button b = Button.builder(Component.literal(says == null ? "" : says), x -> run.run())
                .bounds(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0)).build();
        // An empty button is still added, inactive and hidden, so the indices of later targets
        // stay in layout order.
        b.active = x1 > x0 && y1 > y0;
        b.visible = b.active;
        targets.add(b);
        // addWidget, not addRenderableWidget: the button takes clicks and focus but is never
        // drawn; draw paints it.
        addWidget(b);
        return targets.size() - 1;
    }

    /** Whether target #{@code index} gleams — hovered or focused. */
    protected final boolean hot(int index, int mouseX, int mouseY) {
        if (index < 0 || index >= targets.size()) {
            return false;
        }
        Button b = targets.get(index);
        // The right and bottom edges are exclusive, so a 20-wide button at x = 10 is hot for x
        // 10..29.
        return b.active && (b.isFocused() || mouseX >= b.getX() && mouseY >= b.getY()
                && mouseX < b.getX() + b.getWidth() && mouseY < b.getY() + b.getHeight());
    }

    /** Whether target #{@code index} is focused while the keyboard was used last. */
    protected final boolean focusedByKeys(int index) {
        return keys && index >= 0 && index < targets.size()
                && targets.get(index).active && targets.get(index).isFocused();
    }

    /** Notes the cursor position; once the cursor moves, the keyboard no
     *  longer counts as used last. */
    protected final void noteMouse(int mouseX, int mouseY) {
        if (mouseX == lastMouseX && mouseY == lastMouseY) {
            return;
        }
        // The first sighting (still -1) only records the position, so a cursor resting where the
        // screen opened does not clear the keyboard flag.
        if (lastMouseX >= 0) {
            keys = false;
        }
        lastMouseX = mouseX;
        lastMouseY = mouseY;
    }

    /** Scrolls the page by {@code pixels}, laying it out again, clamped to the
     *  span {@link #layout} measured. */
    protected final void scrollBy(int pixels) {
        // Kept in 0..maxScroll. At either end next equals scroll and nothing is rebuilt.
        int next = Math.max(0, Math.min(maxScroll, scroll + pixels));
        if (next == scroll) {
            return;
        }
        scroll = next;
        // rebuildWidgets runs init again, so layout places the buttons at the new scroll.
        rebuildWidgets();
    }

    /** The wheel scrolls the page a few lines at a time, where it has room to. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A page that fits has nothing to scroll; the wheel goes to the default handling.
        if (maxScroll == 0) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // One notch (scrollY = -1) moves 20 pixels down the page. Deltas under 0.05 truncate to 0
        // and do nothing.
        scrollBy((int) (-scrollY * 10.0 * 2.0));
        return true;
    }

    /** Ctrl+C while the page holds handy text. Answers whether it was taken. */
    protected boolean copyKey() {
        return false;
    }

    /** A typed character, when the page has a field that wants it. Answers
     *  whether it was taken. */
    protected boolean typed(String character) {
        return false;
    }

    /** Backspace, when the page has a field that puts it to use. Answers whether
     *  it was taken. */
    protected boolean erase() {
        return false;
    }

    /** Escape closes the screen; this hook adds the dialog's own keys. */
    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Any key marks the keyboard as used last, before anything of ours
        // answers it.
        keys = true;
        // Each hook is asked first; a key it declines falls through to super, so Escape and focus
        // keys keep working.
        if (Screen.isCopy(key) && copyKey()) {
            return true;
        }
        if (key == GLFW.GLFW_KEY_BACKSPACE && erase()) {
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (typed(String.valueOf(codePoint))) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    /** A dim fill instead of vanilla's background, then the page itself. */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The page is drawn here, before Screen.render draws its renderables, which this screen
        // never adds.
        g.fill(0, 0, width, height, 0xB00B0D12);
        draw(new GuiCanvas(g, font), mouseX, mouseY);
    }

    @Override
    public boolean isPauseScreen() {
        return true;
    }
}
