// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    /** getStyle */
    Style m_7383_();

    /** copy */
    MutableComponent m_6881_();

    /** getVisualOrderText */
    default FormattedCharSequence m_7532_() {
        return FormattedCharSequence.m_13714_(getString(), m_7383_());
    }

    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    /** translatable */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return m_237113_("");
    }
}
