// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

/** A tag of a registry, such as #minecraft:planks; the stand-in game defines none. */
public record TagKey<T>(Identifier location) {}
