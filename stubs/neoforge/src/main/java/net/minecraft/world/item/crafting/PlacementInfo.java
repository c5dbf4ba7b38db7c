// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.world.item.crafting;

import java.util.List;

/** How a shapeless recipe's ingredients go on the grid; no such recipe is loaded here. */
public abstract class PlacementInfo {
    public abstract List<Ingredient> ingredients();

    /** When one of the ingredients matches nothing. */
    public abstract boolean isImpossibleToPlace();
}
