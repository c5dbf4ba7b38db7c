// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.client;

/** Keys from the window, and the clipboard. */
public class KeyboardHandler {
    public static final int MOD_CONTROL = 2;

    private final Minecraft minecraft;
    private int modifiers;

    KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key pressed in the window (action 1 = press), handed to the open screen. */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        if (action != 1 || minecraft.screen == null) return;
        this.modifiers = modifiers;
        try {
            minecraft.screen.keyPressed(key, scanCode, modifiers);
        } finally {
            this.modifiers = 0;
        }
    }

    /** A character typed in the window, handed to the open screen. */
    public void charTyped(long window, int codePoint, int modifiers) {
        if (minecraft.screen != null) minecraft.screen.charTyped((char) codePoint, modifiers);
    }

    /** Whether Ctrl is held with the key being handled. */
    public boolean controlDown() {
        return (modifiers & MOD_CONTROL) != 0;
    }

    /** Printed, as there is no desktop clipboard here. */
    public void setClipboard(String text) {
        String[] lines = text.split("\n", -1);
        System.out.println("[clipboard] " + lines.length + " lines: " + lines[0]);
    }
}
