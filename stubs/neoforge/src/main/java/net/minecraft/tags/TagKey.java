// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

/** A tag of a registry, such as #minecraft:planks; the loaded data says what it holds. */
public record TagKey<T>(Identifier location) {}
