// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.crafting.display.RecipeDisplay;

/** A recipe; how it shows in the recipe book tells what it makes. */
public interface Recipe<T> {
    List<RecipeDisplay> display();
}
