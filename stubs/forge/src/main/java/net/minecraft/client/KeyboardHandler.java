// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client;

public class KeyboardHandler {
    /** setClipboard: printed, as there is no desktop clipboard here. */
    public void m_90911_(String text) {
        System.out.println("[clipboard] " + text.length() + " characters");
    }
}
