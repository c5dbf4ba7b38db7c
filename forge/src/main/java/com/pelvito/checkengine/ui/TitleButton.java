package com.pelvito.checkengine.ui;

import com.pelvito.checkengine.core.ui.Placement;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

/**
 * Places the title-screen button beside a menu button or in a corner, clear of the menu's shown
 * widgets, with room for its caption when there is any, and draws it.
 */
public final class TitleButton {
    /** The button's size in pixels. */
    public static final int SIZE = 20;

    private static final ResourceLocation TITLE_LOGO
            = new ResourceLocation("checkengine", "textures/gui/title_logo.png");

    /** The title logo's square cell; the texture stacks three of them. */
    private static final int LOGO_CELL = 168;

    /** The room reserved for the caption. */
    public static final int CAPTION = 34;

    /**
     * Text describing the last placement attempt; empty until one runs.
     */
    private static String note = "";

    /**
     * Stays true until the first placement.
     */
    private static boolean caption = true;

    private static AbstractWidget anchor;

    // FancyMenu's hidden flag, looked up by name once per widget class; a class without it reads as shown.
    private static final Map<Class<?>, Optional<Method>> HIDDEN = new ConcurrentHashMap<>();

    private TitleButton() { }

    public static String note() {
        return note;
    }

    /**
     * The widget the last {@link #place} anchored to, or {@code null} after a corner placement or
     * when no spot was found.
     */
    public static AbstractWidget anchor() {
        return anchor;
    }

    /**
     * Whether the last placement left room for its caption.
     */
    public static boolean caption() {
        return caption;
    }

    /**
     * Whether the widget is visible, counting a widget FancyMenu has hidden as not shown.
     */
    public static boolean shown(AbstractWidget w) {
        // A widget that is not visible is never shown, and no reflective lookup is done for it.
        if (!w.f_93624_) { return false; }

        // The result, including a missing method, is cached per class, so the lookup happens once
        // for each class.
        Optional<Method> m = HIDDEN.computeIfAbsent(w.getClass(), c -> {
            try {
                return Optional.of(c.getMethod("isHiddenFancyMenu"));
            } catch (NoSuchMethodException | RuntimeException ignored) {
                return Optional.empty();
            }
        });

        if (m.isEmpty()) { return true; }

        try {
            // Only a Boolean true counts as hidden; null, any other value or a failed call reads
            // as shown.
            return !Boolean.TRUE.equals(m.get().invoke(w));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return true;
        }
    }

    /**
     * Sets the widget's FancyMenu identifier, when FancyMenu provides the hook. Best effort: a failed
     * reflective call is ignored.
     */
    public static void identify(AbstractWidget w, String id) {
        try {
            w.getClass().getMethod("setWidgetIdentifierFancyMenu", String.class).invoke(w, id);
        } catch (ReflectiveOperationException | RuntimeException ignored) { }
    }

    /** The shown widgets as boxes to avoid, skipping any larger than a quarter of the screen. */
    private static List<Placement.Box> taken(List<?> widgets, int screenWidth, int screenHeight) {
        List<Placement.Box> taken = new ArrayList<>();

        for (Object o : widgets) {
            if (o instanceof AbstractWidget w && shown(w)
                    && (long) w.m_5711_() * w.m_93694_() <= (long) screenWidth * screenHeight / 4) {
                taken.add(new Placement.Box(w.m_252754_(), w.m_252907_(), w.m_5711_(), w.m_93694_()));
            }
        }

        return taken;
    }

    /**
     * Places the button beside the first shown widget labelled by one of the anchor keys, in key
     * order, with room for the caption if there is any and without it otherwise.
     */
    public static Placement.Box place(List<?> widgets, List<String> anchorKeys, int screenWidth, int screenHeight) {
        List<Placement.Box> taken = taken(widgets, screenWidth, screenHeight);
        StringBuilder why = new StringBuilder(widgets.size() + " widgets, " + taken.size() + " shown");
        // Cleared first so a search that finds nothing leaves no stale anchor.
        TitleButton.anchor = null;

        for (String key : anchorKeys) {
            // Each key is translated and must equal the widget's label text exactly.
            String name = I18n.m_118938_(key);
            for (Object o : widgets) {
                if (o instanceof AbstractWidget w && shown(w)
                        && w.m_6035_().getString().equals(name)) {
                        Placement.Box beside = new Placement.Box(
                                w.m_252754_(), w.m_252907_(), w.m_5711_(), w.m_93694_());

                        // The first try reserves caption room, and the fallback passes 0 instead;
                        // caption records which try succeeded.
                        Placement.Box spot = Placement.beside(beside, taken, SIZE, CAPTION, 0, 4, screenWidth);

                        // If no widget matches any key, caption keeps its value from the previous
                        // placement.
                        caption = spot != null;

                        if (spot == null) {
                            spot = Placement.beside(beside, taken, SIZE, 0, 0, 4, screenWidth);
                        }

                        why.append("; ").append(key).append(" at ").append(beside).append(spot == null
                                ? ": no free spot" : ": placed at "
                                + spot + (caption ? "" : " (no room for the caption)"));

                        if (spot != null) {
                            note = why.toString();
                            TitleButton.anchor = w;
                            return spot;
                        }
                }
            }
        }

        // Every matched anchor appends "; ", so this text is added only when no shown widget
        // matched a key.
        note = why.append(why.indexOf(";") < 0 ? "; no shown Accessibility or Language button" : "").toString();

        return null;
    }

    /**
     * Places the button in the named corner, with room for the caption if there is any and without
     * it otherwise.
     */
    public static Placement.Box corner(List<?> widgets, String where, int screenWidth, int screenHeight) {
        List<Placement.Box> taken = taken(widgets, screenWidth, screenHeight);

        anchor = null;

        // Same two tries as place: with caption room, then without.
        Placement.Box spot = Placement.corner(where, taken, SIZE, CAPTION, 4, screenWidth, screenHeight);
        caption = spot != null;

        if (spot == null) {
            spot = Placement.corner(where, taken, SIZE, 0, 4, screenWidth, screenHeight);
        }

        note = "corner " + where + (spot == null ? ": no free spot" : ": placed at " + spot
                + (caption ? "" : " (no room for the caption)"));

        return spot;
    }

    /**
     * Draws the logo cell matching the lamp colour and, to its right, the caption.
     */
    public static void draw(GuiGraphics g, Font font, int x, int y, int lamp, String caption, int captionColor) {
        // Alpha is forced opaque before comparing, so a lamp given without alpha still matches.
        // Red picks cell 0, amber 1, and any other colour 2.
        int cell = (lamp | 0xff000000) == UanColors.RED ? 0
                : (lamp | 0xff000000) == UanColors.AMBER ? 1 : 2;

        RenderSystem.enableBlend();
        // The texture is 168 wide and 504 tall; the chosen cell starts 168 times its index down
        // and is drawn at 14 by 14.
        g.m_280411_(TITLE_LOGO, x + 3, y + 2, 14, 14, 0, cell * LOGO_CELL, LOGO_CELL, LOGO_CELL, LOGO_CELL, LOGO_CELL * 3);
        RenderSystem.disableBlend();

        if (!caption.isEmpty()) {
            // The caption starts 4 pixels right of the 20-pixel button.
            g.m_280488_(font, caption, x + SIZE + 4, y + 6, captionColor);
        }
    }
}
