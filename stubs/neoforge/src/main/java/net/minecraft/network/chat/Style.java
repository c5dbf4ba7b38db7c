// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Bold, colour and click action; a field left null is taken from the enclosing text. */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null);

    private final Boolean bold;
    private final ChatFormatting color;
    private final ClickEvent clickEvent;

    private Style(Boolean bold, ChatFormatting color, ClickEvent clickEvent) {
        this.bold = bold;
        this.color = color;
        this.clickEvent = clickEvent;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(bold, color, event);
    }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> new Style(true, color, clickEvent);
            case RESET -> EMPTY;
            default -> new Style(bold, f, clickEvent);
        };
    }

    /** This style over the enclosing one. */
    public Style applyTo(Style parent) {
        return new Style(bold != null ? bold : parent.bold, color != null ? color : parent.color,
                clickEvent != null ? clickEvent : parent.clickEvent);
    }
}
