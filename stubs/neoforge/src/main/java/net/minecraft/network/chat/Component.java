// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

/** A piece of chat text: literal or translated contents, a style and appended siblings. */
public interface Component extends FormattedText {

    Style getStyle();

    List<Component> getSiblings();

    /** The text without its siblings. */
    String contentsString();

    default MutableComponent copy() {
        MutableComponent c = new MutableComponent(this).setStyle(getStyle());
        getSiblings().forEach(s -> c.append(s.copy()));
        return c;
    }

    default FormattedCharSequence getVisualOrderText() {
        String s = getString();
        return () -> s;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
