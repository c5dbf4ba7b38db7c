// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** What fits a recipe slot: any of its items. Other kinds (tags) extend it, as Forge's do. */
public class Ingredient {
    /** EMPTY */
    public static final Ingredient f_43901_ = new Ingredient(new ItemStack[0]);

    private final ItemStack[] items;

    protected Ingredient(ItemStack[] items) {
        this.items = items;
    }

    /** of */
    public static Ingredient m_43927_(ItemStack... items) {
        return items.length == 0 ? f_43901_ : new Ingredient(items.clone());
    }

    /** getItems */
    public ItemStack[] m_43908_() {
        return items;
    }

    /** isEmpty */
    public boolean m_43947_() {
        return items.length == 0;
    }

    /** toJson: {"item": id} for one item, an array of those for several. */
    public JsonElement m_43942_() {
        if (items.length == 1) return item(items[0]);
        JsonArray all = new JsonArray();
        for (ItemStack stack : items) all.add(item(stack));
        return all;
    }

    private static JsonObject item(ItemStack stack) {
        JsonObject o = new JsonObject();
        o.addProperty("item", BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
        return o;
    }
}
