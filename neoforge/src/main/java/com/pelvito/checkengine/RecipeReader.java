package com.pelvito.checkengine;

import com.pelvito.checkengine.core.data.RecipeCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/** Walks the live recipe manager and feeds each crafting output to a {@link RecipeCheck}. */
final class RecipeReader {

    private RecipeReader() {}

    static RecipeCheck read(MinecraftServer server, Map<String, String> sources) {
        RecipeCheck check = new RecipeCheck(DataScan::itemName, DataScan::modName);
        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            String id = holder.id().identifier().toString();
            Recipe<?> recipe = holder.value();

            String result;
            try {
                // A recipe whose output cannot be resolved is skipped rather than
                // aborting the scan.
                result = result(recipe);
            } catch (RuntimeException e) {
                continue;
            }
            if (result == null) continue; // no display shows a fixed item
            // Recipe ids not listed in sources are attributed to "a script".
            String source = sources.getOrDefault(id, "a script");
            try {
                if (recipe instanceof ShapedRecipe shaped) {
                    check.shaped(id, source, result, shaped.getWidth(), shaped.getHeight(),
                            slots(shaped.getIngredients()));
                } else if (recipe instanceof ShapelessRecipe shapeless
                        && !shapeless.placementInfo().isImpossibleToPlace()) {
                    // Only placeable shapeless recipes are checked. Their ingredients are wrapped
                    // in Optional so they share the shaped path, and none of them is absent.
                    check.shapeless(id, source, result,
                            slots(shapeless.placementInfo().ingredients().stream().map(Optional::of).toList()));
                } else {
                    // Other recipe kinds, and impossible shapeless ones, only record their output,
                    // with no layout check.
                    check.made(result);
                }
            } catch (RuntimeException e) {
                // A recipe that cannot be read still records its output.
                check.made(result);
            }
        }
        return check;
    }

    /**
     * The item a recipe produces, taken from the first display whose result is an item
     * or item stack, or null when none is.
     */
    private static String result(Recipe<?> recipe) {
        // The first display with a fixed item wins, and later displays are ignored.
        for (RecipeDisplay display : recipe.display()) {
            SlotDisplay result = display.result();
            if (result instanceof SlotDisplay.ItemStackSlotDisplay stack) {
                return key(stack.stack());
            }
            if (result instanceof SlotDisplay.ItemSlotDisplay item) {
                return key(item.item());
            }
        }
        return null;
    }

    private static List<RecipeCheck.Slot> slots(List<Optional<Ingredient>> ingredients) {
        List<RecipeCheck.Slot> out = new ArrayList<>();
        for (Optional<Ingredient> o : ingredients) {
            // A missing slot and an empty ingredient both become EMPTY, so a shaped grid keeps one
            // entry per cell in its width-by-height order.
            if (o.isEmpty() || o.get().isEmpty()) {
                out.add(RecipeCheck.Slot.EMPTY);
                continue;
            }
            Ingredient ing = o.get();
            out.add(RecipeCheck.slot(label(ing), ing.items().map(RecipeReader::key).toList()));
        }
        return out;
    }

    /** A slot's name: its tag, or the items that fit joined with "or". */
    private static String label(Ingredient ing) {
        // A custom ingredient gets a generic name.
        if (ing.isCustom()) return "a special ingredient";
        HolderSet<Item> values = ing.getValues();
        Optional<String> tag = values.unwrapKey()
                .map(k -> "#" + k.location());
        // A tag-backed set is named by its tag, such as "#" followed by the tag location, instead
        // of listing its items.
        if (tag.isPresent()) return tag.get();
        List<String> parts = values.stream().map(RecipeReader::key).toList();
        // A direct set with no items falls back to a generic name rather than an empty string.
        return parts.isEmpty() ? "an ingredient" : String.join(" or ", parts);
    }

    private static String key(Holder<Item> item) {
        return BuiltInRegistries.ITEM.getKey(item.value()).toString();
    }

    /** The item id, followed by a hex hash of the components when the stack carries any. */
    private static String key(ItemStackTemplate stack) {
        String id = key(stack.item());
        // Stacks of one item with different components get different keys, while a plain stack
        // keeps the bare item id.
        return stack.components().isEmpty()
                ? id
                : id + "{" + Integer.toHexString(stack.components().hashCode()) + "}";
    }
}
