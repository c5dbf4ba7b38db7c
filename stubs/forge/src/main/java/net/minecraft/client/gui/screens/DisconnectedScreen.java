// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Where the game lands when a server drops the player: the reason, and back to the parent screen. */
public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    @Override
    protected void m_7856_() {
        // The reason is a text widget, as in the game's own layout.
        m_142416_(new AbstractWidget(f_96543_ / 2 - 150, f_96544_ / 2 - 20, 300, 20, reason) {
            @Override
            protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                graphics.m_280653_(f_96547_, m_6035_(), m_252754_() + m_5711_() / 2, m_252907_(), 0xAAAAAA);
            }
        });
        m_142416_(Button.m_253074_(Component.m_237115_("gui.toMenu"), b -> f_96541_.m_91152_(parent))
                .m_252987_(f_96543_ / 2 - 100, f_96544_ / 2 + 10, 200, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, f_96544_ / 2 - 40, 0xAAAAAA);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
