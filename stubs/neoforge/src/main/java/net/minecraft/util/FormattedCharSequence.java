// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.util;

/** One laid-out line of text; the stand-in keeps it as plain text. */
@FunctionalInterface
public interface FormattedCharSequence {
    String plain();
}
