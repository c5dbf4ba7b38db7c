// Stand-in for Forge 1.20.1 (47.x) as the mod sees it; only what the mod and the host runner call.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /**
     * A class registers its public static {@link SubscribeEvent} methods; an object its public
     * instance ones. Each takes one parameter, the event it listens to.
     */
    void register(Object target);

    /** Listens to the events of the consumer's parameter type. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** Runs the listeners for the event; true when it ends up cancelled. */
    boolean post(Event event);
}
