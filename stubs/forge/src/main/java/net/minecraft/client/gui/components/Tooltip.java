// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    /** create */
    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message);
    }

    /** toCharSequence: the lines shown, wrapped at 170 pixels. */
    public List<FormattedCharSequence> m_257408_(Minecraft minecraft) {
        return minecraft.f_91062_.m_92923_(message, 170);
    }
}
