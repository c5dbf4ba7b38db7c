// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** onPress */
    public abstract void m_5691_();

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    /** Enter, space and keypad enter press a focused button. */
    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (!m_142518_() || key != 257 && key != 32 && key != 335) return false;
        m_5691_();
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280139_(graphics, Minecraft.m_91087_().f_91062_, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }

    /** renderString: the label, centred on the button. */
    public void m_280139_(GuiGraphics graphics, Font font, int color) {
        graphics.m_280653_(font, m_6035_(), m_252754_() + m_5711_() / 2, m_252907_() + (m_93694_() - 8) / 2, color);
    }
}
