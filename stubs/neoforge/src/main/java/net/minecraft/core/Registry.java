// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/** The entries of one kind the game knows, by id. */
public class Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    /** The entry, or null. */
    public T getValue(Identifier id) {
        return byId.get(id);
    }

    /** The entry's id, or null when it isn't registered. */
    public Identifier getKey(T value) {
        return byValue.get(value);
    }
}
