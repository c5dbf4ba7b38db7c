// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.world.item.crafting;

import java.util.List;

/** How a shapeless recipe's ingredients go on the grid. */
public final class PlacementInfo {
    private final List<Ingredient> ingredients;

    private PlacementInfo(List<Ingredient> ingredients) {
        this.ingredients = ingredients;
    }

    public static PlacementInfo create(List<Ingredient> ingredients) {
        return new PlacementInfo(List.copyOf(ingredients));
    }

    public List<Ingredient> ingredients() {
        return ingredients;
    }

    /** When one of the ingredients matches nothing. */
    public boolean isImpossibleToPlace() {
        return ingredients.stream().anyMatch(Ingredient::isEmpty);
    }
}
