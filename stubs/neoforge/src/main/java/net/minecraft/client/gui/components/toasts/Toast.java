// Stand-in for the host game: Minecraft, as NeoForge runs it (1.21.1's toast).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    Visibility render(GuiGraphics g, ToastComponent toasts, long timeSinceShown);

    int width();

    int height();

    enum Visibility {
        SHOW, HIDE
    }
}
