// Stand-in for the host game: Minecraft, as NeoForge runs it (1.21.1's toast).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    Visibility render(GuiGraphics g, ToastComponent toasts, long timeSinceShown);

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }

    enum Visibility {
        SHOW, HIDE
    }
}
