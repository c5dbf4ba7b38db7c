// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft;

public enum ChatFormatting {
    GRAY, YELLOW, RED, BOLD, RESET
}
