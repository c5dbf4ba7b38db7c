// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.network.chat.Component;

/** Shown when a server drops the player: its title, the reason, and a way back. */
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
        StringWidget title = m_142416_(new StringWidget(f_96539_, f_96547_));
        StringWidget why = m_142416_(new StringWidget(reason, f_96547_));
        title.m_252865_((f_96543_ - title.m_5711_()) / 2);
        title.m_253211_(f_96544_ / 2 - 30);
        why.m_252865_((f_96543_ - why.m_5711_()) / 2);
        why.m_253211_(f_96544_ / 2 - 10);
        m_142416_(Button.m_253074_(Component.m_237115_("gui.toMenu"), b -> f_96541_.m_91152_(parent))
                .m_252987_(f_96543_ / 2 - 100, f_96544_ / 2 + 20, 200, 20).m_253136_());
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
