// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    /** render: given how long the toast has been up, in milliseconds. */
    Visibility m_7172_(GuiGraphics graphics, ToastComponent toasts, long timeSinceShown);

    /** width */
    default int m_7828_() {
        return 160;
    }

    /** height */
    default int m_94899_() {
        return 32;
    }

    enum Visibility {
        SHOW, HIDE
    }
}
