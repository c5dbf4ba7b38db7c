// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** The toasts up in the corner; each stays until its render says HIDE. */
public class ToastComponent {
    private final Minecraft minecraft;
    private final List<Toast> toasts = new ArrayList<>();
    private final List<Long> shownAt = new ArrayList<>();

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** addToast */
    public void m_94922_(Toast toast) {
        toasts.add(toast);
        shownAt.add(System.currentTimeMillis());
    }

    /** getMinecraft */
    public Minecraft m_94929_() {
        return minecraft;
    }

    /** render */
    public void m_94920_(GuiGraphics graphics) {
        for (int i = toasts.size() - 1; i >= 0; i--) {
            if (toasts.get(i).m_7172_(graphics, this, System.currentTimeMillis() - shownAt.get(i)) == Toast.Visibility.HIDE) {
                toasts.remove(i);
                shownAt.remove(i);
            }
        }
    }
}
