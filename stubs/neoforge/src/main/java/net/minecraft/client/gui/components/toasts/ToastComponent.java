// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** The toasts in the corner: each shows until its render says HIDE. */
public class ToastComponent {
    private final Minecraft minecraft;
    private final List<Toast> toasts = new ArrayList<>();
    private final List<Long> shownAt = new ArrayList<>();

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    public void addToast(Toast toast) {
        toasts.add(toast);
        shownAt.add(Util.getMillis());
    }

    /** Draws every toast still showing, and drops those that are done. */
    public void render(GuiGraphics g) {
        Iterator<Toast> t = toasts.iterator();
        Iterator<Long> at = shownAt.iterator();
        while (t.hasNext()) {
            Toast toast = t.next();
            long since = Util.getMillis() - at.next();
            if (toast.render(g, this, since) == Toast.Visibility.HIDE) {
                t.remove();
                at.remove();
            }
        }
    }
}
