// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Colour, bold and the click event; null means "as the parent". */
public final class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, null, null);

    private final ChatFormatting color;
    private final Boolean bold;
    private final ClickEvent clickEvent;

    private Style(ChatFormatting color, Boolean bold, ClickEvent clickEvent) {
        this.color = color;
        this.bold = bold;
        this.clickEvent = clickEvent;
    }

    /** getClickEvent */
    public ClickEvent m_131182_() {
        return clickEvent;
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent event) {
        return new Style(color, bold, event);
    }

    /** applyFormat */
    public Style m_131157_(ChatFormatting format) {
        return switch (format) {
            case RESET -> f_131099_;
            case BOLD -> new Style(color, true, clickEvent);
            default -> new Style(format, bold, clickEvent);
        };
    }

    /** applyTo: this style over the parent's, the parent filling in what this one leaves unset. */
    public Style m_131146_(Style parent) {
        if (this == f_131099_) return parent;
        if (parent == f_131099_) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                clickEvent != null ? clickEvent : parent.clickEvent);
    }
}
