// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.client.gui.components.events;

/** Something on a screen that takes input. */
public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    /** Nothing in the stand-in moves the focus onto a widget. */
    default boolean isFocused() {
        return false;
    }
}
