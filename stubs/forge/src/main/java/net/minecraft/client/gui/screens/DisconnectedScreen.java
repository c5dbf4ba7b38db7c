// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Shown when a server drops the player. The stand-in joins no server that does, so none is made here. */
public abstract class DisconnectedScreen extends Screen {
    protected DisconnectedScreen(Component title) {
        super(title);
    }
}
