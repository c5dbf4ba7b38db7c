// Stand-in for Forge 1.20.1 (47.x) as the mod sees it; only what the mod and the host runner call.
package net.minecraftforge.fml;

import java.util.function.Supplier;

/** The mod being loaded right now: the loader sets it around each mod's construction. */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private ModContainer activeContainer;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void setActiveContainer(ModContainer container) {
        this.activeContainer = container;
    }

    public <T extends Record & IExtensionPoint<T>> void registerExtensionPoint(Class<? extends IExtensionPoint<T>> point,
                                                                               Supplier<T> extension) {
        if (activeContainer == null) throw new IllegalStateException("No mod is being loaded to register " + point.getName());
        activeContainer.registerExtensionPoint(point, extension);
    }
}
