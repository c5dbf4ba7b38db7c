// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command's messages go: a player's chat, or the server console. */
public interface CommandSource {
    /** sendSystemMessage */
    void m_213846_(Component message);
}
