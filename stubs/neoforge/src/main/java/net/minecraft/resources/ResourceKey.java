// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** The id of an entry in a given registry. */
public final class ResourceKey<T> {
    private final Identifier identifier;

    private ResourceKey(Identifier identifier) {
        this.identifier = identifier;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return new ResourceKey<>(id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier name) {
        return new ResourceKey<>(name);
    }

    public Identifier identifier() {
        return identifier;
    }
}
