// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/** What fits one slot: a set of items, or a tag's items. */
public final class Ingredient {
    private final HolderSet<Item> values;

    private Ingredient(HolderSet<Item> values) {
        this.values = values;
    }

    public static Ingredient of(Item... items) {
        return new Ingredient(HolderSet.direct(Arrays.stream(items).map(Holder::direct).toList()));
    }

    /**
     * As a recipe file gives it: {"item": id}, {"tag": id} (the items the loaded tags hold for it,
     * none when no tag does), or an array of those (all their items).
     */
    public static Ingredient fromJson(JsonElement json, Map<Identifier, List<Item>> tags) {
        if (json.isJsonArray()) {
            return new Ingredient(HolderSet.direct(
                    json.getAsJsonArray().asList().stream().flatMap(e -> fromJson(e, tags).items()).toList()));
        }
        JsonObject o = json.getAsJsonObject();
        if (o.has("item")) return of(RecipeManager.item(o.get("item").getAsString()));
        Identifier tag = Identifier.parse(o.get("tag").getAsString());
        return new Ingredient(new HolderSet.Named<>(new TagKey<>(tag),
                tags.getOrDefault(tag, List.of()).stream().map(Holder::direct).toList()));
    }

    public HolderSet<Item> getValues() {
        return values;
    }

    public Stream<Holder<Item>> items() {
        return values.stream();
    }

    public boolean isEmpty() {
        return items().findAny().isEmpty();
    }

    /** Whether a mod's own ingredient type decides what fits; none in the stand-in. */
    public boolean isCustom() {
        return false;
    }
}
