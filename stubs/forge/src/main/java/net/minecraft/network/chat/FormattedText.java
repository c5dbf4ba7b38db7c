// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    /** visit: hands each run of text, with its style, to the consumer until it returns a value. */
    <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder sb = new StringBuilder();
        m_7451_((style, text) -> {
            sb.append(text);
            return Optional.empty();
        }, Style.f_131099_);
        return sb.toString();
    }

    interface StyledContentConsumer<T> {
        /** accept */
        Optional<T> m_7164_(Style style, String text);
    }
}
