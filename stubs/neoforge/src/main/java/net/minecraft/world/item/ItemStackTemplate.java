// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;

/** A stack as a recipe names it: item, count and components. */
public record ItemStackTemplate(Holder<Item> item, int count, DataComponentPatch components) {}
