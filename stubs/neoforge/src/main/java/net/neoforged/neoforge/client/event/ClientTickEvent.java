// Stand-in for the host loader: NeoForge and its FML.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** The client's tick, twenty times a second in the game. */
public abstract class ClientTickEvent extends Event {
    /** After the tick's work. */
    public static class Post extends ClientTickEvent {}
}
