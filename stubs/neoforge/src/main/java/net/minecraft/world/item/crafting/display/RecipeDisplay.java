// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.world.item.crafting.display;

/** How a recipe shows in the recipe book. */
public interface RecipeDisplay {
    SlotDisplay result();
}
