// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    /** render: given how long the toast has been up, in milliseconds. */
    Visibility m_7172_(GuiGraphics graphics, ToastComponent toasts, long timeSinceShown);

    /** width */
    int m_7828_();

    /** height */
    int m_94899_();

    enum Visibility {
        SHOW, HIDE
    }
}
