// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A line of text on a screen, such as a disconnect screen's reason. */
public class StringWidget extends AbstractWidget {
    private final Font font;

    public StringWidget(Component message, Font font) {
        super(0, 0, font.m_92852_(message), 9, message);
        this.font = font;
        this.f_93623_ = false;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280430_(font, m_6035_(), m_252754_(), m_252907_(), 0xFFFFFF);
    }
}
