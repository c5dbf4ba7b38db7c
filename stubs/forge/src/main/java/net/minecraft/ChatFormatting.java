// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft;

public enum ChatFormatting {
    BLACK(false), DARK_BLUE(false), DARK_GREEN(false), DARK_AQUA(false), DARK_RED(false),
    DARK_PURPLE(false), GOLD(false), GRAY(false), DARK_GRAY(false), BLUE(false), GREEN(false),
    AQUA(false), RED(false), LIGHT_PURPLE(false), YELLOW(false), WHITE(false),
    OBFUSCATED(true), BOLD(true), STRIKETHROUGH(true), UNDERLINE(true), ITALIC(true), RESET(false);

    private final boolean format;

    ChatFormatting(boolean format) {
        this.format = format;
    }

    /** isFormat: bold, italic and the like, as opposed to a colour or reset. */
    public boolean m_126661_() {
        return format;
    }

    /** isColor */
    public boolean m_126664_() {
        return !format && this != RESET;
    }
}
