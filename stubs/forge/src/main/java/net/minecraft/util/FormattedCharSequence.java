// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** A line ready to draw. The stand-in keeps its plain text, which is all the host prints. */
public interface FormattedCharSequence {
    String text();

    /** forward */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return () -> text;
    }
}
