// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/** Who runs a command; what the command says back goes to that one's chat. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final String textName;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, int permissionLevel, String textName, Consumer<Component> output) {
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.output = output;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Operators have 2 and up. */
    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** The name of who runs it: the player's name. */
    public String getTextName() {
        return textName;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        output.accept(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
