// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The open chat; the messages themselves are the overlay's. */
public class ChatScreen extends Screen {
    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
    }
}
