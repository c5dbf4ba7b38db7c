// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The open chat, with what was typed so far. */
public class ChatScreen extends Screen {
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    public String getInitial() {
        return initial;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
