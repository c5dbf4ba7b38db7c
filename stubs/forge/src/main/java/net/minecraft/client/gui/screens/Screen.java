// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * A screen keeps its widgets: children take input, renderables are drawn. Opening it sets its
 * size and runs init (Forge then posts ScreenEvent.Init.Post); opening it again, like a rebuild,
 * clears the widgets and runs init afresh.
 */
public abstract class Screen implements GuiEventListener, Renderable {
    /** title */
    protected final Component f_96539_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    /** minecraft */
    protected Minecraft f_96541_;
    /** font */
    protected Font f_96547_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    private boolean initialized;
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** getTitle */
    public Component m_96636_() {
        return f_96539_;
    }

    /** init: called by Minecraft.setScreen with the screen's size. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        if (initialized) m_232761_(); else initWidgets();
        initialized = true;
    }

    /** init: where a screen adds its widgets. */
    protected void m_7856_() {}

    /** rebuildWidgets */
    protected void m_232761_() {
        m_169413_();
        initWidgets();
    }

    private void initWidgets() {
        m_7856_();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, Collections.unmodifiableList(children),
                this::addEventWidget));
    }

    private void addEventWidget(GuiEventListener widget) {
        if (widget instanceof Renderable r) renderables.add(r);
        children.add(widget);
    }

    /** clearWidgets */
    protected void m_169413_() {
        children.clear();
        renderables.clear();
        focused = null;
    }

    /** addRenderableWidget */
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        renderables.add(widget);
        return m_7787_(widget);
    }

    /** addRenderableOnly */
    protected <T extends Renderable> T m_169394_(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    /** addWidget */
    protected <T extends GuiEventListener & NarratableEntry> T m_7787_(T widget) {
        children.add(widget);
        return widget;
    }

    /** children */
    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : new ArrayList<>(renderables)) r.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderBackground */
    public void m_280273_(GuiGraphics graphics) {
        graphics.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
    }

    /** tick */
    public void m_86600_() {}

    /** removed: the screen was replaced by another. */
    public void m_7861_() {}

    /** onClose */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }

    /** shouldCloseOnEsc */
    public boolean m_6913_() {
        return true;
    }

    /** The first child under the mouse that takes the click gets the focus. */
    @Override
    public boolean m_6375_(double x, double y, int button) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.m_6375_(x, y, button)) {
                m_7522_(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.m_5953_(x, y) && child.m_6050_(x, y, delta)) return true;
        }
        return false;
    }

    /** Escape (256) closes the screen; other keys go to the focused widget. */
    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (key == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        return focused != null && focused.m_5534_(c, modifiers);
    }

    /** setFocused */
    public void m_7522_(GuiEventListener listener) {
        if (focused != null) focused.m_93692_(false);
        focused = listener;
        if (listener != null) listener.m_93692_(true);
    }

    @Override
    public void m_93692_(boolean focused) {}

    /** isCopy: Ctrl+C. */
    public static boolean m_96632_(int key) {
        return key == 67 && m_96637_();
    }

    /** Set by the host while it presses a key with Ctrl held. */
    public static boolean controlDown;

    /** hasControlDown: while the host presses a key with Ctrl. */
    public static boolean m_96637_() {
        return controlDown;
    }
}
