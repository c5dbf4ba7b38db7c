// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft;

/** The formatting codes; only whether one is a style or a colour matters here. */
public enum ChatFormatting {
    GRAY, YELLOW, RED, BOLD, RESET
}
