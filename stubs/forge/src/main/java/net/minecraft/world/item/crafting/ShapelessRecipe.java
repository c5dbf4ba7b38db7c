// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.world.item.crafting;

import net.minecraft.world.inventory.CraftingContainer;

/** A crafting recipe whose ingredients go anywhere on the grid; the stand-in's server loads none. */
public abstract class ShapelessRecipe implements Recipe<CraftingContainer> {
}
