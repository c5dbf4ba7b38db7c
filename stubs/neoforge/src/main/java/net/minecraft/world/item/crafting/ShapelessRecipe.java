// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.world.item.crafting;

/** A crafting recipe whose ingredients go anywhere on the grid; the stand-in's server loads none. */
public abstract class ShapelessRecipe implements Recipe<Object> {
    public abstract PlacementInfo placementInfo();
}
