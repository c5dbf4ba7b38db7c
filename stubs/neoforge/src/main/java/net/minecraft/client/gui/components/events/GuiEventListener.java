// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.client.gui.components.events;

/** Something on a screen that takes input. */
public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default void setFocused(boolean focused) {}

    default boolean isFocused() {
        return false;
    }
}
