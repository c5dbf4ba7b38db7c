// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public interface Recipe<C extends Container> {
    /** getId */
    ResourceLocation m_6423_();

    /** getResultItem */
    ItemStack m_8043_(RegistryAccess registries);

    /** getIngredients */
    NonNullList<Ingredient> m_7527_();
}
