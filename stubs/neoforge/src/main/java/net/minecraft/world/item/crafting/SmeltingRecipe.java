// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/** A furnace recipe: its ingredient cooks into the result. */
public class SmeltingRecipe implements Recipe<Object> {
    private final Ingredient ingredient;
    private final ItemStackTemplate result;

    public SmeltingRecipe(Ingredient ingredient, ItemStackTemplate result) {
        this.ingredient = ingredient;
        this.result = result;
    }

    @Override
    public List<RecipeDisplay> display() {
        return List.of(() -> new SlotDisplay.ItemStackSlotDisplay(result));
    }
}
