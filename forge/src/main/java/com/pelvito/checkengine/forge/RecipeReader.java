package com.pelvito.checkengine.forge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvito.checkengine.core.data.RecipeCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraftforge.fml.ModList;

/// Reads every recipe the loaded datapacks define, for the recipe conflict check.
/// Shaped and shapeless recipes are read in full; other recipe types only record what they make.
final class RecipeReader {

    private RecipeReader() {}

    /**
     * The sources map goes from recipe id to where the recipe came from. Ids it lacks are put down
     * as "a script".
     */
    static RecipeCheck read(MinecraftServer server, Map<String, String> sources) {
        RecipeCheck check = new RecipeCheck(RecipeReader::name, RecipeReader::modName);
        RegistryAccess.Frozen regs = server.m_206579_();
        for (Recipe<?> recipe : server.m_129894_().m_44051_()) {
            String id = recipe.m_6423_().toString();
            String result;
            try {
                // Reading the result can throw for some recipes. Such a recipe is left out of the
                // check entirely, not even counted as making something.
                result = key(recipe.m_8043_(regs));
            } catch (RuntimeException e) {
                continue; // a recipe we can't read, skip it
            }
            String source = sources.getOrDefault(id, "a script");
            if (recipe instanceof ShapedRecipe shaped) {
                check.shaped(id, source, result, shaped.m_44220_(), shaped.m_44221_(),
                        slots(shaped.m_7527_()));
            } else if (recipe instanceof ShapelessRecipe) {
                check.shapeless(id, source, result, slots(recipe.m_7527_()));
            } else {
                check.made(result);
            }
        }
        return check;
    }

    private static List<RecipeCheck.Slot> slots(List<Ingredient> ingredients) {
        List<RecipeCheck.Slot> out = new ArrayList<>();
        for (Ingredient ing : ingredients) {
            String label = label(ing);
            // An empty ingredient only becomes an empty slot when it also has no label. An empty
            // tag keeps its label, so its slot names the tag but lists no items.
            if (ing.m_43947_() && label.isEmpty()) {
                out.add(RecipeCheck.Slot.EMPTY);
                continue;
            }
            // The marker item stands for an empty tag, it asks for nothing
            List<String> items = Arrays.stream(ing.m_43908_())
                    .filter(s -> !s.m_41619_() && !emptyTagMarker(s))
                    .map(RecipeReader::key)
                    .toList();
            // The item list can end up empty here, for a slot that can never be filled.
            out.add(RecipeCheck.slot(label.isEmpty() ? "an ingredient" : label, items));
        }
        return out;
    }

    /// The marker item that the ingredient's item list holds when its tag is empty.
    private static boolean emptyTagMarker(ItemStack stack) {
        return stack.m_41720_() == Items.f_42127_
                && stack.m_41786_().getString().startsWith("Empty Tag: ");
    }

    /// What a slot asks for, in player words.
    private static String label(Ingredient ing) {
        try {
            return label(ing.m_43942_());
        } catch (RuntimeException e) {
            return "a special ingredient";
        }
    }

    private static String label(JsonElement json) {
        if (json instanceof JsonObject obj) {
            if (obj.has("tag")) return "#" + obj.get("tag").getAsString();
            if (obj.has("item")) return obj.get("item").getAsString();
            // An empty object gives "" so an array around it drops it. Any other shape without tag
            // or item counts as special.
            return obj.size() == 0 ? "" : "a special ingredient";
        }
        if (json instanceof JsonArray arr) {
            List<String> parts = new ArrayList<>();
            for (JsonElement e : arr) {
                String l = label(e);
                if (!l.isEmpty()) parts.add(l);
            }
            // An array reads as "#a or b". An array whose parts all have no label gives "".
            return String.join(" or ", parts);
        }
        return "";
    }

    /// An item id, widened by a stack's tag so two enchanted things stay apart.
    private static String key(ItemStack stack) {
        String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        // Stacks with equal tags share one key. Different tags only stay apart while their hash
        // codes differ, giving e.g. "minecraft:diamond_sword{1f}".
        return stack.m_41783_() == null ? id : id + "{" + Integer.toHexString(stack.m_41783_().hashCode()) + "}";
    }

    private static String name(String id) {
        // An id that doesn't parse or names no registered item comes back unchanged.
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        if (rl != null && BuiltInRegistries.f_257033_.m_7804_(rl)) {
            return BuiltInRegistries.f_257033_.m_7745_(rl).m_41466_().getString();
        }
        return id;
    }

    /// The mod's display name, or null when no such mod is loaded.
    static String modName(String id) {
        return ModList.get().getModContainerById(id)
                .map(c -> c.getModInfo().getDisplayName())
                .orElse(null);
    }
}
