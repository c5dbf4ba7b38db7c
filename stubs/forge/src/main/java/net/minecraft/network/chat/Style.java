// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Colour, the bold/italic/underlined flags and the click event; null means "as the parent". */
public final class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, null, null, null, null);

    private final ChatFormatting color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final ClickEvent clickEvent;

    private Style(ChatFormatting color, Boolean bold, Boolean italic, Boolean underlined, ClickEvent clickEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    /** getClickEvent */
    public ClickEvent m_131182_() {
        return clickEvent;
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent event) {
        return new Style(color, bold, italic, underlined, event);
    }

    /** withColor */
    public Style m_131140_(ChatFormatting color) {
        return new Style(color, bold, italic, underlined, clickEvent);
    }

    /** withBold */
    public Style m_131136_(Boolean bold) {
        return new Style(color, bold, italic, underlined, clickEvent);
    }

    /** withItalic */
    public Style m_131155_(Boolean italic) {
        return new Style(color, bold, italic, underlined, clickEvent);
    }

    /** withUnderlined */
    public Style m_131162_(Boolean underlined) {
        return new Style(color, bold, italic, underlined, clickEvent);
    }

    /** applyFormat */
    public Style m_131157_(ChatFormatting format) {
        return switch (format) {
            case RESET -> f_131099_;
            case BOLD -> m_131136_(true);
            case ITALIC -> m_131155_(true);
            case UNDERLINE -> m_131162_(true);
            case OBFUSCATED, STRIKETHROUGH -> this;
            default -> m_131140_(format);
        };
    }

    /** applyTo: this style over the parent's, the parent filling in what this one leaves unset. */
    public Style m_131146_(Style parent) {
        if (this == f_131099_) return parent;
        if (parent == f_131099_) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                clickEvent != null ? clickEvent : parent.clickEvent);
    }
}
