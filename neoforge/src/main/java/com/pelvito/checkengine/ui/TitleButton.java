package com.pelvito.checkengine.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Where and how CheckEngine's title button is laid out: beside a vanilla
 * button it rides with, or a corner of the screen as the fallback.
 *
 * <p>Everything here answers at render time against the menu as it stands —
 * theme mods (FancyMenu et al.) may rearrange the widgets.
 */
public final class TitleButton {

    /** Button edge, screen pixels. */
    public static final int SIZE = 20;

    /** The title-logo artwork — three 168 px frames stacked vertically, one
     *  picked per lamp colour. */
    private static final ResourceLocation TITLE_LOGO = ResourceLocation.fromNamespaceAndPath("checkengine",
            "textures/gui/title_logo.png");
    /**
     * One frame is 168 by 168; the whole texture is 168 wide and 504 tall.
     */
    private static final int LOGO_CELL = 168;

    /** Room the caption takes beside the button. */
    public static final int CAPTION = 34;

    /**
     * Shared by every caller: each place or corner call rewrites these, and the last call wins.
     */
    private static String note = "";
    private static boolean caption = true;
    private static net.minecraft.client.gui.components.AbstractWidget anchor;

    private TitleButton() {
    }

    /** Why the last layout hunt ended where it did. */
    public static String note() {
        return note;
    }

    /** The widget the button last rode beside, or null (a corner pick, or no
     *  spot found). */
    public static net.minecraft.client.gui.components.AbstractWidget anchor() {
        return anchor;
    }

    /** Whether the last pick had room for the caption. */
    public static boolean caption() {
        return caption;
    }

    /** Per widget class, its {@code isHiddenFancyMenu} method, if it has one. */
    private static final java.util.Map<Class<?>, java.util.Optional<java.lang.reflect.Method>> HIDDEN =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Whether {@code widget} is on screen: vanilla's visibility, plus the
     *  {@code isHiddenFancyMenu} flag FancyMenu lays on a widget it hides
     *  (reflectively — no dependency). */
    public static boolean shown(net.minecraft.client.gui.components.AbstractWidget w) {
        if (!w.visible) {
            return false;
        }
        // Looked up once per widget class. A miss is cached as empty, so classes without the
        // method are never probed again.
        var m = HIDDEN.computeIfAbsent(w.getClass(), c -> {
            try {
                return java.util.Optional.of(c.getMethod("isHiddenFancyMenu"));
            } catch (NoSuchMethodException | RuntimeException e) {
                // No such method — vanilla widget, or a mapping that does not
                // name it: visibility decides.
                return java.util.Optional.empty();
            }
        });
        if (m.isEmpty()) {
            return true;
        }
        try {
            // Only an explicit true hides the widget; null or any other result counts as shown.
            return !java.lang.Boolean.TRUE.equals(m.get().invoke(w));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A call that fails leaves vanilla visibility to decide.
            return true;
        }
    }

    /** Gives a widget a FancyMenu identifier, when FancyMenu is present. */
    public static void identify(net.minecraft.client.gui.components.AbstractWidget w, String id) {
        try {
            // Looked up on every call, uncached; any failure leaves the widget without an
            // identifier.
            w.getClass().getMethod("setWidgetIdentifierFancyMenu", String.class).invoke(w, id);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Absent mod, or an unmapped build — the button still works without
            // the identifier.
        }
    }

    /** Boxes of the widgets actually shown, leaving out any that covers more
     *  than a quarter of the screen (full-screen overlays are not taken room). */
    private static java.util.List<com.pelvito.checkengine.core.ui.Placement.Box> taken(
            java.util.List<?> widgets, int screenWidth, int screenHeight) {
        java.util.List<com.pelvito.checkengine.core.ui.Placement.Box> taken = new java.util.ArrayList<>();
        for (Object o : widgets) {
            if (o instanceof net.minecraft.client.gui.components.AbstractWidget w
                    && shown(w) && (long) w.getWidth() * w.getHeight() <= (long) screenWidth * screenHeight / 4) {
                taken.add(new com.pelvito.checkengine.core.ui.Placement.Box(w.getX(), w.getY(),
                        w.getWidth(), w.getHeight()));
            }
        }
        return taken;
    }

    /** The first free spot beside a shown button labelled by one of
     *  {@code anchorKeys}, tried in order, with the caption when it fits; null
     *  when no such button is shown or every side is taken. */
    public static com.pelvito.checkengine.core.ui.Placement.Box place(
            java.util.List<?> widgets, java.util.List<String> anchorKeys, int screenWidth, int screenHeight) {
        var taken = taken(widgets, screenWidth, screenHeight);
        var why = new StringBuilder(widgets.size() + " widgets, " + taken.size() + " shown");
        // Reset first, so a hunt that finds nothing leaves anchor null.
        anchor = null;
        for (String key : anchorKeys) {
            // Matched against the label in the current language by exact string equality, so a
            // button relabelled by another mod is not found.
            String name = net.minecraft.client.resources.language.I18n.get(key);
            for (Object o : widgets) {
                if (o instanceof net.minecraft.client.gui.components.AbstractWidget w
                        && shown(w) && w.getMessage().getString().equals(name)) {
                    // This local shadows the field, hence TitleButton.anchor below.
                    var anchor = new com.pelvito.checkengine.core.ui.Placement.Box(w.getX(), w.getY(),
                            w.getWidth(), w.getHeight());
                    // Try with room for the caption first, then without.
                    var spot = com.pelvito.checkengine.core.ui.Placement.beside(anchor, taken,
                            SIZE, CAPTION, 0, 4, screenWidth);
                    // True only when the spot with the caption fit. It also ends false when
                    // neither try fits.
                    caption = spot != null;
                    if (spot == null) {
                        spot = com.pelvito.checkengine.core.ui.Placement.beside(anchor, taken,
                                SIZE, 0, 0, 4, screenWidth);
                    }
                    why.append("; ").append(key).append(" at ").append(anchor)
                            .append(spot == null ? ": no free spot"
                                    : ": placed at " + spot + (caption ? "" : " (no room for the caption)"));
                    // A matching button with no free spot does not end the hunt; later widgets and
                    // keys are still tried.
                    if (spot != null) {
                        note = why.toString();
                        TitleButton.anchor = w;
                        return spot;
                    }
                }
            }
        }
        // No ";" means no anchor button was ever matched, so only then is that reason added.
        note = why.append(why.indexOf(";") < 0
                ? "; no shown Accessibility or Language button" : "").toString();
        return null;
    }

    /** A corner spot among {@code widgets}, caption when it fits. */
    public static com.pelvito.checkengine.core.ui.Placement.Box corner(
            java.util.List<?> widgets, String where, int screenWidth, int screenHeight) {
        var taken = taken(widgets, screenWidth, screenHeight);
        // A corner pick never has an anchor widget.
        anchor = null;
        var spot = com.pelvito.checkengine.core.ui.Placement.corner(where, taken,
                SIZE, CAPTION, 4, screenWidth, screenHeight);
        caption = spot != null;
        if (spot == null) {
            spot = com.pelvito.checkengine.core.ui.Placement.corner(where, taken,
                    SIZE, 0, 4, screenWidth, screenHeight);
        }
        note = "corner " + where + (spot == null ? ": no free spot"
                : ": placed at " + spot + (caption ? "" : " (no room for the caption)"));
        return spot;
    }

    /** Draws the logo in a button box, plus the caption right of it. */
    public static void draw(GuiGraphics g, net.minecraft.client.gui.Font font, int x, int y, int lamp,
            String caption, int captionColor) {
        // The lamp colour picks the frame; any other colour gets the third one.
        int cell = (lamp | 0xFF000000) == DashScreen.RED ? 0 : (lamp | 0xFF000000) == DashScreen.AMBER ? 1 : 2;
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        // The source rows start at cell * 168, so frame 2 reads rows 336..503, scaled into a 14 by
        // 14 box inset 3 and 2 in the button.
        g.blit(TITLE_LOGO, x + 3, y + 2, 14, 14,
                0f, cell * LOGO_CELL, LOGO_CELL, LOGO_CELL, LOGO_CELL, LOGO_CELL * 3);
        // Blending is left off afterwards, whatever its state was before.
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        if (!caption.isEmpty()) {
            // The caption starts 4 pixels past the button's right edge, at x + 24 and y + 6.
            g.drawString(font, caption, x + SIZE + 4, y + 6, captionColor);
        }
    }
}
