// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/** The loaded data, by file id. */
@FunctionalInterface
public interface ResourceManager {
    /** The files under a folder (such as "recipe") whose id passes the filter. */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);
}
