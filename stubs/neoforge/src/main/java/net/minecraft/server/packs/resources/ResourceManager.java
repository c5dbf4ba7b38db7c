// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.server.packs.resources;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/** The loaded data, by file id. */
@FunctionalInterface
public interface ResourceManager {
    /** The files under a folder (such as "recipe") whose id passes the filter, each as the last pack has it. */
    default Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new LinkedHashMap<>();
        listResourceStacks(path, filter).forEach((id, stack) -> out.put(id, stack.get(stack.size() - 1)));
        return out;
    }

    /** The same files, each with every pack's copy, in pack order. */
    Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter);
}
