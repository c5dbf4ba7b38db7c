// Stand-in for the host loader: NeoForge and its FML.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** The game's event bus. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {}
}
