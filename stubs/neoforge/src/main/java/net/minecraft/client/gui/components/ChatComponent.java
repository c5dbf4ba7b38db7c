// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * The chat: messages stacked up from 40 pixels above the bottom of the screen, newest lowest, one
 * 9-pixel line each, starting 4 pixels from the left.
 */
public class ChatComponent {
    public static final int LEFT = 4;
    public static final int LINE = 9;

    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
        System.out.println("[chat] " + message.getString());
    }

    public List<Component> getMessages() {
        return messages;
    }

    /** The top of a message's line on screen; 0 is the newest. */
    public static int lineTop(int screenHeight, int age) {
        return screenHeight - 40 - (age + 1) * LINE;
    }

    /** The style of the text under the mouse, or null. */
    public Style getClickedComponentStyleAt(double mouseX, double mouseY) {
        Minecraft mc = Minecraft.getInstance();
        for (int age = 0; age < messages.size(); age++) {
            int top = lineTop(mc.screen == null ? Minecraft.HEIGHT : mc.screen.height, age);
            if (mouseY < top || mouseY >= top + LINE) continue;
            double[] x = {LEFT};
            return styleAt(messages.get(messages.size() - 1 - age), Style.EMPTY, mouseX, x);
        }
        return null;
    }

    /** Walks the parts of a message left to right, each in its style over the enclosing one. */
    private static Style styleAt(Component c, Style outer, double mouseX, double[] x) {
        Style style = c.getStyle().applyTo(outer);
        double end = x[0] + Minecraft.getInstance().font.width(c.contentsString());
        if (mouseX >= x[0] && mouseX < end) return style;
        x[0] = end;
        for (Component sibling : c.getSiblings()) {
            Style s = styleAt(sibling, style, mouseX, x);
            if (s != null) return s;
        }
        return null;
    }
}
