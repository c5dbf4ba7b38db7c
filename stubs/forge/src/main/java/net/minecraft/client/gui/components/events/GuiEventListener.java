// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client.gui.components.events;

/** Anything on a screen that takes the mouse or keyboard. */
public interface GuiEventListener {
    /** mouseClicked */
    default boolean m_6375_(double x, double y, int button) {
        return false;
    }

    /** mouseScrolled */
    default boolean m_6050_(double x, double y, double delta) {
        return false;
    }

    /** keyPressed */
    default boolean m_7933_(int key, int scan, int modifiers) {
        return false;
    }

    /** charTyped */
    default boolean m_5534_(char c, int modifiers) {
        return false;
    }

    /** isMouseOver */
    default boolean m_5953_(double x, double y) {
        return false;
    }

    /** setFocused */
    void m_93692_(boolean focused);
}
