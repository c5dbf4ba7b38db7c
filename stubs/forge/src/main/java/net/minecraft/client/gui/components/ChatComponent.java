// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * The chat: messages stacked upwards from 40 pixels above the bottom of the screen, one 9-pixel
 * line each, the newest lowest, their text starting 2 pixels from the left edge.
 */
public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    /** addMessage */
    public void m_93785_(Component message) {
        messages.add(0, message);
    }

    /** The messages, newest first. */
    public List<Component> messages() {
        return messages;
    }

    /** getClickedComponentStyleAt: the style of the text under the point, or null. */
    public Style m_93800_(double x, double y) {
        Minecraft mc = Minecraft.m_91087_();
        double fromBottom = mc.m_91268_().m_85446_() - 40 - y;
        int line = (int) Math.floor(fromBottom / 9);
        if (fromBottom < 0 || line >= messages.size()) return null;
        Font font = mc.f_91062_;
        double[] left = {2};
        return messages.get(line).m_7451_((style, text) -> {
            int width = font.m_92895_(text);
            if (x >= left[0] && x < left[0] + width) return Optional.of(style);
            left[0] += width;
            return Optional.<Style>empty();
        }, Style.f_131099_).orElse(null);
    }
}
