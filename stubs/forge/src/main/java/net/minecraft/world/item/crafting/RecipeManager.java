// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The recipes the loaded data packs define. */
public class RecipeManager {
    private final List<Recipe<?>> recipes = new ArrayList<>();

    /** getRecipes */
    public Collection<Recipe<?>> m_44051_() {
        return Collections.unmodifiableList(recipes);
    }

    /** replaceRecipes */
    public void m_44024_(Iterable<Recipe<?>> replacement) {
        recipes.clear();
        replacement.forEach(recipes::add);
    }

    /**
     * The recipes of the data packs' recipes folders, read as the server reads them when it starts:
     * shaped, shapeless and smelting, their ingredients from the loaded item tags. One it can't
     * read (of another type, or naming an item no mod registered) is skipped, as the game skips it.
     */
    public static List<Recipe<?>> load(ResourceManager resources, Map<ResourceLocation, List<Item>> tags) {
        List<Recipe<?>> out = new ArrayList<>();
        resources.m_214159_("recipes", file -> file.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(),
                    path.substring("recipes/".length(), path.length() - ".json".length()));
            try (Reader in = resource.openAsReader()) {
                out.add(fromJson(id, JsonParser.parseReader(in).getAsJsonObject(), tags));
            } catch (IOException | RuntimeException e) {
                System.out.println("[server] skipped recipe " + id + ": " + e.getMessage());
            }
        });
        return out;
    }

    private static Recipe<?> fromJson(ResourceLocation id, JsonObject json, Map<ResourceLocation, List<Item>> tags) {
        String type = new ResourceLocation(json.get("type").getAsString()).toString();
        return switch (type) {
            case "minecraft:crafting_shaped" -> shaped(id, json, tags);
            case "minecraft:crafting_shapeless" -> new ShapelessRecipe(id, "", CraftingBookCategory.MISC,
                    stack(json.get("result")), NonNullList.m_122783_(Ingredient.f_43901_, json.getAsJsonArray("ingredients")
                            .asList().stream().map(i -> Ingredient.fromJson(i, tags)).toArray(Ingredient[]::new)));
            case "minecraft:smelting" ->
                    new SmeltingRecipe(id, Ingredient.fromJson(json.get("ingredient"), tags), stack(json.get("result")));
            default -> throw new JsonSyntaxException("Invalid or unsupported recipe type '" + type + "'");
        };
    }

    /** The "pattern" rows, each character a "key" (a space an empty cell), and the "result". */
    private static ShapedRecipe shaped(ResourceLocation id, JsonObject json, Map<ResourceLocation, List<Item>> tags) {
        JsonArray pattern = json.getAsJsonArray("pattern");
        JsonObject key = json.getAsJsonObject("key");
        int width = pattern.get(0).getAsString().length();
        Ingredient[] cells = new Ingredient[width * pattern.size()];
        for (int y = 0; y < pattern.size(); y++) {
            String row = pattern.get(y).getAsString();
            if (row.length() != width) throw new JsonSyntaxException("Invalid pattern: each row must be the same width");
            for (int x = 0; x < width; x++) {
                String symbol = row.substring(x, x + 1);
                if (symbol.equals(" ")) cells[y * width + x] = Ingredient.f_43901_;
                else if (key.has(symbol)) cells[y * width + x] = Ingredient.fromJson(key.get(symbol), tags);
                else throw new JsonSyntaxException("Pattern references symbol '" + symbol + "' but it's not defined");
            }
        }
        return new ShapedRecipe(id, "", CraftingBookCategory.MISC, width, pattern.size(),
                NonNullList.m_122783_(Ingredient.f_43901_, cells), stack(json.get("result")));
    }

    /** A result: {"item": id, "count": n}, or for smelting the item id alone. */
    private static ItemStack stack(JsonElement json) {
        String id = json.isJsonObject() ? json.getAsJsonObject().get("item").getAsString() : json.getAsString();
        return new ItemStack(item(id));
    }

    /** The registered item; an item no mod registered makes the recipe unreadable. */
    static Item item(String id) {
        ResourceLocation key = new ResourceLocation(id);
        if (!BuiltInRegistries.f_257033_.m_7804_(key)) throw new JsonSyntaxException("Unknown item '" + id + "'");
        return BuiltInRegistries.f_257033_.m_7745_(key);
    }
}
