// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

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

    /**
     * fromJson: {"item": id}, {"tag": id} or an array of those. A tag gives the items the loaded
     * tags hold for it or, when it holds none, Forge's marker: a barrier named "Empty Tag: <tag>".
     */
    public static Ingredient fromJson(JsonElement json, Map<ResourceLocation, List<Item>> tags) {
        List<ItemStack> stacks = new ArrayList<>();
        for (JsonElement value : json.isJsonArray() ? json.getAsJsonArray().asList() : List.of(json)) {
            JsonObject o = value.getAsJsonObject();
            if (o.has("item")) {
                stacks.add(new ItemStack(RecipeManager.item(o.get("item").getAsString())));
                continue;
            }
            ResourceLocation tag = new ResourceLocation(o.get("tag").getAsString());
            List<Item> items = tags.getOrDefault(tag, List.of());
            if (items.isEmpty()) {
                stacks.add(new ItemStack(Items.f_42127_).m_41714_(Component.m_237113_("Empty Tag: " + tag)));
            }
            items.forEach(item -> stacks.add(new ItemStack(item)));
        }
        // It writes itself as the file wrote it, so a tag stays {"tag": id}.
        return new Ingredient(stacks.toArray(ItemStack[]::new)) {
            @Override
            public JsonElement m_43942_() {
                return json;
            }
        };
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
