// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;

/** The recipes the server loaded. */
public class RecipeManager {
    private final List<RecipeHolder<?>> recipes;

    public RecipeManager(Collection<RecipeHolder<?>> recipes) {
        this.recipes = List.copyOf(recipes);
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes;
    }

    /**
     * The recipes of the data packs' recipe folders, read as the server reads them when it starts:
     * shaped, shapeless and smelting, their ingredients from the loaded item tags. One it can't
     * read (of another type, or naming an item no mod registered) is skipped, as the game skips it.
     */
    public static List<RecipeHolder<?>> load(ResourceManager resources, Map<Identifier, List<Item>> tags) {
        List<RecipeHolder<?>> out = new ArrayList<>();
        resources.listResources("recipe", file -> file.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(),
                    path.substring("recipe/".length(), path.length() - ".json".length()));
            try (Reader in = resource.openAsReader()) {
                out.add(new RecipeHolder<>(ResourceKey.create(ResourceKey.createRegistryKey(
                        Identifier.withDefaultNamespace("recipe")), id), fromJson(JsonParser.parseReader(in).getAsJsonObject(), tags)));
            } catch (IOException | RuntimeException e) {
                System.out.println("[server] skipped recipe " + id + ": " + e.getMessage());
            }
        });
        return out;
    }

    private static Recipe<?> fromJson(JsonObject json, Map<Identifier, List<Item>> tags) {
        String type = Identifier.parse(json.get("type").getAsString()).toString();
        return switch (type) {
            case "minecraft:crafting_shaped" -> shaped(json, tags);
            case "minecraft:crafting_shapeless" -> new ShapelessRecipe(json.getAsJsonArray("ingredients").asList().stream()
                    .map(i -> Ingredient.fromJson(i, tags)).toList(), result(json));
            case "minecraft:smelting" -> new SmeltingRecipe(Ingredient.fromJson(json.get("ingredient"), tags), result(json));
            default -> throw new JsonParseException("unknown recipe type " + type);
        };
    }

    /** The "pattern" rows, each character a "key" (a space an empty cell), and the "result". */
    private static ShapedRecipe shaped(JsonObject json, Map<Identifier, List<Item>> tags) {
        JsonArray pattern = json.getAsJsonArray("pattern");
        JsonObject key = json.getAsJsonObject("key");
        int width = pattern.get(0).getAsString().length();
        List<Optional<Ingredient>> cells = new ArrayList<>();
        for (int y = 0; y < pattern.size(); y++) {
            String row = pattern.get(y).getAsString();
            if (row.length() != width) throw new JsonParseException("Invalid pattern: each row must be the same width");
            for (String symbol : row.split("")) {
                if (symbol.equals(" ")) cells.add(Optional.empty());
                else if (key.has(symbol)) cells.add(Optional.of(Ingredient.fromJson(key.get(symbol), tags)));
                else throw new JsonParseException("Pattern references symbol '" + symbol + "' but it's not defined");
            }
        }
        return new ShapedRecipe(width, pattern.size(), cells, result(json));
    }

    /** The "result": {"id": item, "count": n}. */
    private static ItemStackTemplate result(JsonObject json) {
        JsonObject result = json.getAsJsonObject("result");
        return new ItemStackTemplate(Holder.direct(item(result.get("id").getAsString())),
                result.has("count") ? result.get("count").getAsInt() : 1, DataComponentPatch.EMPTY);
    }

    /** The registered item; an item no mod registered makes the recipe unreadable. */
    static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        if (item == null) throw new JsonParseException("Unknown item '" + id + "'");
        return item;
    }
}
