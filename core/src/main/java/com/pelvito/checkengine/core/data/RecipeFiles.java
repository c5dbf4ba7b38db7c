/*
 * Decodes pack JSON into recipe checks: tag() collects raw entries per tag id, and recipe() turns
 * shaped and shapeless crafting recipes into RecipeCheck slots and passes them to the given
 * RecipeCheck. Ingredients written as "#name" are expanded through tagItems, which flattens nested
 * tags and caches the result in resolved. Tags must already be loaded when a recipe is decoded,
 * because slots capture the tag contents known at that moment. Malformed JSON, conditional recipes
 * and unsupported ingredients are skipped without error.
 */
package com.pelvito.checkengine.core.data;

import com.pelvito.checkengine.core.json.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Pack recipe and tag JSON files; includes decode, tag expansion, and grid trimming. */
public final class RecipeFiles {

    /**
     * Raw, insertion-ordered entries per tag id, where a "#"-prefixed entry names another tag.
     */
    private final Map<String, Set<String>> tagEntries = new HashMap<>();
    /**
     * Cache of flattened tag contents, dropped whenever tag entries change, since any tag may be
     * nested inside another.
     */
    private final Map<String, Set<String>> resolved = new HashMap<>();

    public void tag(String id, String json) {
        final Map<String, Object> obj;
        try {
            obj = Json.parseObject(json);
        } catch (RuntimeException bad) {
            return;
        }
        // Repeated calls for one id merge their values unless "replace" is true.
        var entries = tagEntries.computeIfAbsent(id, ignored -> new LinkedHashSet<>());
        if (Boolean.TRUE.equals(obj.get("replace"))) {
            entries.clear();
            // Cleared here as well because the early return just below can skip the later clear.
            resolved.clear();
        }
        if (!(obj.get("values") instanceof List<?> values)) return;
        for (var value : values) {
            if (value instanceof String value_str) entries.add(value_str);
            else if (value instanceof Map<?, ?> map && map.get("id") instanceof String id_str) {
                entries.add(id_str);
            }
        }
        resolved.clear();
    }

    public void recipe(RecipeCheck check, String id, String source, String json) {
        final Map<String, Object> obj;
        try {
            obj = Json.parseObject(json);
        } catch (RuntimeException bad) {
            return;
        }
        // Recipes carrying any conditions key are skipped entirely rather than evaluated.
        if (obj.containsKey("neoforge:conditions") || obj.containsKey("forge:conditions") || obj.containsKey("conditions")) {
            return;
        }
        final String type = String.valueOf(obj.get("type"));
        final String result = result(obj.get("result"));
        // A result that is neither a string nor an object with "id" or "item" drops the recipe.
        if (result == null) return;

        if (type.equals("minecraft:crafting_shaped") && obj.get("pattern") instanceof List<?> rows && obj.get("key") instanceof Map<?, ?> key) {
            // Blank border rows and columns are removed, so [" A ", "   "] becomes ["A"] with
            // width 1 and height 1.
            final var pattern = trim(rows.stream().map(String::valueOf).toList());
            if (pattern.isEmpty()) return;
            final int width = pattern.get(0).length();
            final var slots = new ArrayList<RecipeCheck.Slot>();
            for (var row : pattern) for (int x = 0; x < width; x++) {
                final char c = x < row.length() ? row.charAt(x) : ' ';
                if (c == ' ') {
                    slots.add(RecipeCheck.Slot.EMPTY);
                    continue;
                }
                final var slot = slot(key.get(String.valueOf(c)));
                // One key character that is missing or unsupported abandons the whole recipe, not
                // just that slot.
                if (slot == null) return;
                slots.add(slot);
            }
            // Slots are row-major, width times height in total.
            check.shaped(id, source, result, width, pattern.size(), slots);
        } else if (type.equals("minecraft:crafting_shapeless") && obj.get("ingredients") instanceof List<?> ingredients) {
            final var slots = new ArrayList<RecipeCheck.Slot>();
            for (var ingredient : ingredients) {
                final var slot = slot(ingredient);
                if (slot == null) return;
                slots.add(slot);
            }
            check.shapeless(id, source, result, slots);
        }
    }

    /**
     * Returns null when the ingredient cannot be represented; alternatives are labelled joined by
     * " or ".
     */
    private RecipeCheck.Slot slot(Object ingredient) {
        final Set<String> items = new LinkedHashSet<>();
        final var labels = new ArrayList<String>();
        if (!add(ingredient, items, labels)) return null;
        return new RecipeCheck.Slot(items, String.join(" or ", labels));
    }

    private boolean add(Object ingredient, Set<String> items, List<String> labels) {
        if (ingredient instanceof String ingredient_str) {
            // An unknown tag adds no items but still counts as success.
            if (ingredient_str.startsWith("#")) items.addAll(tagItems(ingredient_str.substring(1)));
            else items.add(ingredient_str);
            labels.add(ingredient_str);
            return true;
        }
        if (ingredient instanceof Map<?, ?> map) {
            // Ingredients with a "type" field are not supported.
            if (map.get("type") != null) return false;
            if (map.get("item") instanceof String item) return add(item, items, labels);
            if (map.get("tag") instanceof String tag) return add("#" + tag, items, labels);
            return false;
        }
        if (ingredient instanceof List<?> list) {
            for (var sub : list) if (!add(sub, items, labels)) return false;
            // Any failing alternative rejects the list, and an empty list is rejected too.
            return !list.isEmpty();
        }
        return false;
    }

    public Set<String> tagItems(String tag) {
        final var done = resolved.get(tag);
        // The cached set itself is returned, so every caller shares one instance.
        if (done != null) return done;
        final var out = new LinkedHashSet<String>();
        expand(tag, out, new HashSet<>());
        resolved.put(tag, out);
        return out;
    }

    private void expand(String tag, Set<String> out, Set<String> visiting) {
        // Each tag is expanded at most once per lookup, so a cycle such as a → b → a ends instead
        // of recursing forever.
        if (!visiting.add(tag)) return;
        for (var entry : tagEntries.getOrDefault(tag, Set.of())) {
            if (entry.startsWith("#")) expand(entry.substring(1), out, visiting);
            else out.add(entry);
        }
    }

    private static String result(Object result) {
        if (result instanceof String result_str) return result_str;
        if (result instanceof Map<?, ?> map) {
            if (map.get("id") instanceof String id_str) return id_str;
            if (map.get("item") instanceof String item) return item;
        }
        return null;
    }

    private static List<String> trim(List<String> rows) {
        // Rows are padded to the longest row, so ["AB", "C"] becomes ["AB", "C "] before the
        // bounds are searched.
        final int width = rows.stream().mapToInt(String::length).max().orElse(0);
        final var padded = rows.stream().map(row -> row + " ".repeat(width - row.length())).toList();
        int top = 0, bottom = padded.size() - 1, left = width, right = -1;
        while (top <= bottom && padded.get(top).isBlank()) top++;
        while (bottom >= top && padded.get(bottom).isBlank()) bottom--;
        for (int y = top; y <= bottom; y++) {
            final var row = padded.get(y);
            for (int x = 0; x < width; x++) if (row.charAt(x) != ' ') {
                left = Math.min(left, x);
                right = Math.max(right, x);
            }
        }
        // An all-blank pattern yields an empty list, which recipe treats as nothing to check.
        if (top > bottom || right < 0) return List.of();
        final var out = new ArrayList<String>();
        for (int y = top; y <= bottom; y++) out.add(padded.get(y).substring(left, right + 1));
        return out;
    }
}
