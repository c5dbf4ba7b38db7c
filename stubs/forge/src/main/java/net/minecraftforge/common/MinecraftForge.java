// Stand-in for Forge 1.20.1 (47.x) as the mod sees it; only what the mod and the host runner call.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game's event bus, where screen, tick and command events are posted. */
    public static final IEventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {}
}
