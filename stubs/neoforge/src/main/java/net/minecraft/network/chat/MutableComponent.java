// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key; // set for translated text, looked up when read
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** A copy of another component's contents. */
    MutableComponent(Component of) {
        this(of instanceof MutableComponent m ? m.literal : of.contentsString(),
                of instanceof MutableComponent m ? m.key : null,
                of instanceof MutableComponent m ? m.args : new Object[0]);
    }

    @Override
    public String contentsString() {
        return key == null ? literal : Language.getInstance().format(key, args);
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(contentsString());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.applyFormat(f);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /**
     * This gives the plain text here, while the game's toString prints the contents in debug form,
     * with siblings and style.
     */
    @Override
    public String toString() {
        return getString();
    }
}
