package com.pelvito.checkengine.core.data;

import com.pelvito.checkengine.core.scan.Finding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * The recipe health checks: crafting recipes that clash, slots no item can
 * fill, quest items nothing gives, crafting ingredients nothing gives.
 *
 * <p>You register recipes and the loot and reward items that already exist,
 * then ask what is wrong. Item ids keep their raw strings
 * ({@code minecraft:stick}); the constructor takes a lookup from item id to
 * display name.
 */
public final class RecipeCheck {

    /**
     * Caps each listing: 53 lines show 50 and then "...and 3 more".
     */
    private static final int MAX_LISTED = 50;

    /**
     * The label of a slot whose ingredient can't be listed; recipes with such a
     * slot are left out of the clash check.
     */
    public static final String SPECIAL = "a special ingredient";

    private final Function<String, String> names;

    /** One crafting slot: the raw item ids it accepts, empty when it is meant to be empty. */
    public record Slot(Set<String> items, String label) {

        public static final Slot EMPTY = new Slot(Set.of(), "");

        public boolean isEmpty() {
            // A slot with no label and no items is a deliberately empty grid cell.
            return label.isEmpty() && items.isEmpty();
        }

        /** True when the slot names something that resolved to no items at all. */
        boolean dead() {
            // A named slot with no items, such as an empty tag, can never be filled.
            return !label.isEmpty() && items.isEmpty();
        }

        /** True when some item can sit in both slots. */
        boolean overlaps(Slot other) {
            // Two empty cells line up; an empty cell never lines up with a filled one.
            if (isEmpty() || other.isEmpty()) return isEmpty() && other.isEmpty();
            // Walks the smaller set and looks items up in the larger one.
            Set<String> small = items.size() <= other.items.size() ? items : other.items;
            Set<String> big = small == items ? other.items : items;
            for (String s : small) if (big.contains(s)) return true;
            return false;
        }

        /** True when both slots name exactly the same things. */
        boolean same(Slot other) {
            // Labels are ignored: two differently named tags with the same items are the same.
            return items.equals(other.items);
        }
    }

    /** One reported pair of recipes; exact when every slot takes the same items. */
    private record Clash(String line, boolean exact) {}

    private record Recipe(String id, String source, String result,
                          int width, int height, List<Slot> slots, boolean shapeless) {
        List<Slot> filled() {
            return slots.stream().filter(s -> !s.isEmpty()).toList();
        }

        String mod() {
            int colon = id.indexOf(':');
            // The namespace before the colon; an id with no colon, or one starting with a colon,
            // is returned whole.
            return colon > 0 ? id.substring(0, colon) : id;
        }
    }

    private final List<Recipe> recipes = new ArrayList<>();
    private final Set<String> made = new HashSet<>();
    private final Map<String, Set<String>> questNeeds = new TreeMap<>();

    public RecipeCheck(Function<String, String> names) {
        this.names = names;
    }

    /** @param slots every crafting slot, empty ones as {@link Slot#EMPTY}, left to right then top to bottom */
    public void shaped(String id, String source, String result, int width, int height, List<Slot> slots) {
        // The grid must be fully listed, so a 3x2 recipe needs 6 slots.
        if (slots.size() != width * height) {
            throw new IllegalArgumentException(id + ": " + slots.size() + " slots for "
                    + width + "x" + height);
        }
        // The slot list is copied, so later changes to the caller's list are not seen.
        recipes.add(new Recipe(id, source, result, width, height, List.copyOf(slots), false));
        // Every recipe's output counts as obtainable for the obtainability checks.
        made(result);
    }

    public void shapeless(String id, String source, String result, List<Slot> slots) {
        recipes.add(new Recipe(id, source, result, 0, 0, List.copyOf(slots), true));
        made(result);
    }

    /** An item this modpack can already give: a loot drop, a quest reward, a furnace output. */
    public void made(String item) {
        // Null and empty ids are ignored; NBT data after the id is dropped.
        if (item != null && !item.isEmpty()) made.add(base(item));
    }

    public void madeAll(Collection<String> items) {
        items.forEach(this::made);
    }

    /** Remember that a quest wants an item, so it can be flagged if nothing gives it. */
    public void questNeeds(String questFile, String item) {
        // Items are kept sorted by id; each item's quest files keep first-seen order, and a
        // repeated file is listed once.
        questNeeds.computeIfAbsent(base(item), k -> new LinkedHashSet<>()).add(questFile);
    }

    public int checked() {
        return recipes.size();
    }

    public List<Finding> findings() {
        List<Finding> out = new ArrayList<>();

        // Recipe clashes, split by severity: pairs taking exactly the same items
        // are warnings, pairs that only share some items are infos.
        List<Clash> all = clashes();
        List<String> clashes = all.stream().filter(Clash::exact).map(Clash::line).toList();
        List<String> overlaps = all.stream().filter(c -> !c.exact()).map(Clash::line).toList();
        if (!clashes.isEmpty()) {
            out.add(new Finding(Finding.Severity.WARNING, "recipe-clash",
                    clashes.size() + (clashes.size() == 1 ? " recipe clash" : " recipe clashes"),
                    "These crafting recipes take exactly the same items but make different things, so "
                            + "only one of each pair can ever be crafted (which one depends on load order):\n"
                            + list(clashes),
                    "Remove or change one recipe of each pair with KubeJS or CraftTweaker, "
                            + "or add Polymorph so players can pick.",
                    List.of()));
        }
        if (!overlaps.isEmpty()) {
            out.add(new Finding(Finding.Severity.INFO, "recipe-clash",
                    overlaps.size() + (overlaps.size() == 1 ? " pair of recipes shares" : " pairs of recipes share")
                            + " some inputs",
                    "Both recipes of each pair can still be crafted, but with the items they share only "
                            + "one of them comes out, e.g. any planks for a Crafting Table and one kind of "
                            + "planks for a wooden one. Usually fine; if players say a recipe gives the "
                            + "wrong thing, look here:\n" + list(overlaps),
                    null, List.of()));
        }

        List<String> dead = deadRecipes();
        if (!dead.isEmpty()) {
            out.add(new Finding(Finding.Severity.WARNING, "dead-recipe",
                    dead.size() + (dead.size() == 1 ? " recipe can't be crafted" : " recipes can't be crafted"),
                    "A slot asks for a tag that has no items in it, so nothing fits:\n" + list(dead),
                    "Add an item to the tag (KubeJS tags event or a datapack), or change the recipe.",
                    List.of()));
        }

        List<String> quests = unobtainableQuestItems();
        if (!quests.isEmpty()) {
            out.add(new Finding(Finding.Severity.INFO, "unobtainable-item",
                    quests.size() + (quests.size() == 1 ? " quest item nothing gives" : " quest items nothing gives"),
                    "A quest asks for these, but no recipe, loot table or quest reward gives them. "
                            + "Most come another way (a mob drop, a spell, a machine without a recipe "
                            + "file, trading); check the ones that don't:\n" + list(quests),
                    "Give the item a recipe or a loot drop, or change the quest.",
                    List.of()));
        }

        List<String> ingredients = unobtainableIngredients();
        if (!ingredients.isEmpty()) {
            out.add(new Finding(Finding.Severity.INFO, "unobtainable-item",
                    ingredients.size() + (ingredients.size() == 1 ? " crafting ingredient nothing gives"
                            : " crafting ingredients nothing gives"),
                    "Crafting recipes need these, but no recipe, loot table or quest reward gives them, "
                            + "so those recipes may never be made. Often fine (mob drops, world blocks, "
                            + "trading):\n" + list(ingredients),
                    null, List.of()));
        }

        return out;
    }

    // ---- recipe clashes ----

    private List<Clash> clashes() {
        // Recipes with a dead slot or a special ingredient can't be compared: leave them out.
        List<Recipe> live = recipes.stream().filter(r ->
                r.slots().stream().noneMatch(s -> s.dead() || SPECIAL.equals(s.label()))).toList();
        // Sort recipes into buckets that can actually collide: shaped ones by grid
        // size, shapeless ones by ingredient count.
        Map<String, List<Recipe>> buckets = new HashMap<>();
        for (Recipe r : live) {
            // Keys are "n" plus the filled-slot count for shapeless recipes, or the grid size for
            // shaped ones. For example, a 2x2 shaped recipe with 3 filled slots goes into both
            // "2x2" and "n3".
            buckets.computeIfAbsent(r.shapeless() ? "n" + r.filled().size()
                    : r.width() + "x" + r.height(), k -> new ArrayList<>()).add(r);
            // Shaped recipes also go into the count bucket, so they are weighed
            // against shapeless recipes with the same number of ingredients.
            if (!r.shapeless()) buckets.computeIfAbsent("n" + r.filled().size(),
                    k -> new ArrayList<>()).add(r);
        }
        Set<String> seen = new HashSet<>();
        List<Clash> out = new ArrayList<>();
        for (Map.Entry<String, List<Recipe>> bucket : buckets.entrySet()) {
            boolean byCount = bucket.getKey().startsWith("n");
            // Only recipes sharing an input can collide: index them once instead
            // of comparing every pair.
            Map<String, List<Recipe>> byItem = new HashMap<>();
            for (Recipe r : bucket.getValue()) for (Slot s : r.filled())
                for (String item : s.items()) byItem.computeIfAbsent(item, k -> new ArrayList<>()).add(r);
            for (Recipe a : bucket.getValue()) {
                List<Slot> filled = a.filled();
                if (filled.isEmpty()) continue;
                // Match through the recipe's smallest slot: every clash partner
                // must hold one of its items.
                Slot probe = filled.stream().min(Comparator.comparingInt(s -> s.items().size())).get();
                // An identity set, so recipes that compare equal are still kept apart.
                Set<Recipe> partners = Collections.newSetFromMap(new IdentityHashMap<>());
                for (String item : probe.items()) partners.addAll(byItem.getOrDefault(item, List.of()));
                for (Recipe b : partners) {
                    if (a == b) continue;
                    // Recipes making the same item, NBT ignored, do not count as clashing
                    // whichever one wins.
                    if (base(a.result()).equals(base(b.result()))) continue;
                    // Two shaped recipes are compared by grid, not by count; grid
                    // buckets compare shaped recipes only.
                    if (byCount && !a.shapeless() && !b.shapeless()) continue;
                    if (!byCount && (a.shapeless() || b.shapeless())) continue;
                    // The key is independent of order, so a pair reached from both recipes, or
                    // through two buckets, is reported once.
                    String key = a.id().compareTo(b.id()) < 0 ? a.id() + "|" + b.id() : b.id() + "|" + a.id();
                    if (seen.contains(key)) continue;
                    boolean clash = byCount ? matches(a.filled(), b.filled(), Slot::overlaps)
                            : sameGrid(a, b, Slot::overlaps);
                    if (clash) {
                        seen.add(key);
                        Recipe first = a.id().compareTo(b.id()) < 0 ? a : b;
                        Recipe second = first == a ? b : a;
                        // Exactness is checked only for pairs already known to overlap.
                        boolean exact = byCount ? matches(a.filled(), b.filled(), Slot::same)
                                : sameGrid(a, b, Slot::same);
                        out.add(new Clash(clashLine(first, second), exact));
                    }
                }
            }
        }
        // Bucket iteration follows HashMap order; sorting keeps the report stable from run to run.
        out.sort(Comparator.comparing(Clash::line));
        return out;
    }

    private String clashLine(Recipe a, Recipe b) {
        return recipeLabel(a) + " and " + recipeLabel(b);
    }

    private String recipeLabel(Recipe r) {
        String label = name(r.result());
        if (!r.id().equals(base(r.result()))) {
            // The recipe id differs from what it makes: keep it next to the result.
            return label + " (" + r.id() + from(r) + ")";
        }
        String from = from(r);
        // from() starts with ", ", which is cut off when there is no recipe id in front.
        return from.isEmpty() ? label : label + " (" + from.substring(2) + ")";
    }

    private static String from(Recipe r) {
        if (r.source() == null || r.source().isEmpty()
                || r.source().equals("mod/" + r.mod()) || r.source().equals("mod:" + r.mod()))
            return "";
        return ", from " + r.source();
    }

    /**
     * Two equal-size grids interact when every slot fits its counterpart, either
     * as drawn or mirrored around the vertical axis.
     */
    private static boolean sameGrid(Recipe a, Recipe b, BiPredicate<Slot, Slot> fits) {
        // Grids of different sizes never interact.
        if (a.width() != b.width() || a.height() != b.height()) return false;
        boolean straight = true, mirrored = true;
        for (int y = 0; y < a.height(); y++) for (int x = 0; x < a.width(); x++) {
            Slot s = a.slots().get(y * a.width() + x);
            if (straight && !fits.test(s, b.slots().get(y * b.width() + x))) straight = false;
            // Mirror index: in a width-3 grid, column 0 meets column 2 and column 1 meets itself.
            if (mirrored && !fits.test(s, b.slots().get(y * b.width() + (b.width() - 1 - x)))) mirrored = false;
            // Both orientations are tracked at once; it gives up only when both have failed.
            if (!straight && !mirrored) return false;
        }
        return true;
    }

    /** True when the two recipes can be laid onto each other: a perfect slot-to-slot matching exists. */
    private static boolean matches(List<Slot> a, List<Slot> b, BiPredicate<Slot, Slot> fits) {
        if (a.size() != b.size()) return false;
        int[] matchOfB = new int[b.size()];
        Arrays.fill(matchOfB, -1);
        for (int i = 0; i < a.size(); i++) {
            // Each slot gets a fresh visited array; one that can't be placed, even after
            // reshuffling, ends the search.
            if (!augment(i, a, b, matchOfB, new boolean[b.size()], fits)) return false;
        }
        return true;
    }

    private static boolean augment(int i, List<Slot> a, List<Slot> b, int[] matchOfB, boolean[] visited,
                                   BiPredicate<Slot, Slot> fits) {
        for (int j = 0; j < b.size(); j++) {
            if (visited[j] || !fits.test(a.get(i), b.get(j))) continue;
            visited[j] = true;
            // A taken slot of b is freed when its current partner can move to another free slot.
            if (matchOfB[j] < 0 || augment(matchOfB[j], a, b, matchOfB, visited, fits)) {
                matchOfB[j] = i;
                return true;
            }
        }
        return false;
    }

    // ---- dead recipes ----

    private List<String> deadRecipes() {
        List<String> out = new ArrayList<>();
        for (Recipe r : recipes) {
            // A recipe naming the same empty tag in several slots lists that tag once.
            List<String> labels = r.slots().stream().filter(Slot::dead)
                    .map(Slot::label).distinct().toList();
            if (!labels.isEmpty()) {
                out.add(r.id() + from(r) + " (makes " + name(r.result()) + "): "
                        + String.join(", ", labels));
            }
        }
        out.sort(null);
        return out;
    }

    // ---- obtainability ----

    /** Quest items nothing can give: checked against recipes, loot and quest rewards together. */
    private List<String> unobtainableQuestItems() {
        List<String> out = new ArrayList<>();
        questNeeds.forEach((item, ids) -> {
            if (gettable(item)) return;
            out.add(name(item) + ": " + String.join(", ", ids));
        });
        return out;
    }

    /** Crafting ingredients nothing gives: candidates for recipes that may never be craftable. */
    private List<String> unobtainableIngredients() {
        Map<String, Set<String>> neededBy = new TreeMap<>();
        for (Recipe r : recipes) for (Slot s : r.slots()) {
            // A slot is fine when any one of its items is obtainable, so a tag with a single
            // obtainable member passes.
            if (s.isEmpty() || s.dead() || s.items().stream().anyMatch(this::gettable)) continue;
            // The first item in the slot's set order stands for the whole slot.
            String item = s.items().iterator().next();
            // Already listed as a quest item: don't list it twice.
            if (questNeeds.containsKey(base(item))) continue;
            neededBy.computeIfAbsent(base(item), k -> new LinkedHashSet<>()).add(r.id());
        }
        List<String> out = new ArrayList<>();
        neededBy.forEach((item, ids) -> out.add(name(item) + ": needed by "
                + ids.iterator().next() + (ids.size() > 1 ? " and " + (ids.size() - 1) + " more" : "")));
        return out;
    }

    private boolean gettable(String item) {
        String id = base(item);
        if (made.contains(id)) return true;
        // Vanilla items, spawn eggs and buckets count as gettable.
        int colon = id.indexOf(':');
        // An id with no namespace, or one starting with a colon, counts as vanilla.
        String ns = colon > 0 ? id.substring(0, colon) : "minecraft";
        return ns.equals("minecraft") || id.endsWith("_spawn_egg") || id.endsWith("_bucket");
    }

    /** Data after the id is noise for item identity: {@code minecraft:diamond_sword{Damage:0}} is a diamond sword. */
    private static String base(String item) {
        int brace = item.indexOf('{');
        // Everything from the first brace on is cut off, so the brace data of an item never splits
        // one item into two.
        return brace >= 0 ? item.substring(0, brace) : item;
    }

    private String name(String item) {
        String id = base(item);
        String name = cleanName(names.apply(id));
        // Falls back to the bare id when the lookup gives nothing usable or just echoes the id.
        return name == null || name.isEmpty() || name.equals(id) ? id : name + " (" + id + ")";
    }

    /**
     * A display name with formatting codes stripped, or {@code null} when it is
     * really a language key or a format string and so no name at all.
     */
    public static String cleanName(String name) {
        if (name == null) return null;
        // Removes each section sign together with the formatting character after it.
        name = name.replaceAll("\u00a7.", "").trim();
        // A name such as item.mymod.gear is a raw language key, not a display name.
        return name.contains("%s") || name.matches("(item|block)\\.[a-z0-9_./]+") ? null : name;
    }

    private static String list(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size() && i < MAX_LISTED; i++) {
            sb.append("- ").append(lines.get(i)).append('\n');
        }
        if (lines.size() > MAX_LISTED) {
            sb.append("...and ").append(lines.size() - MAX_LISTED).append(" more\n");
        }
        return sb.toString().stripTrailing();
    }

    // ---- building slots from raw data ----

    /** A slot accepting the given items; the label names what the recipe asked for. */
    public static Slot slot(String label, Collection<String> items) {
        // A null label becomes empty, so a null-labelled slot with no items is an empty cell, not
        // a dead one. Items keep their given order.
        return new Slot(new LinkedHashSet<>(items), label == null ? "" : label);
    }
}
