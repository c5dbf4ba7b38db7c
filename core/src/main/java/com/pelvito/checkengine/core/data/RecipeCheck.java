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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * Looks for crafting recipes that can't work, from data already read somewhere else.
 *
 * <ul>
 *   <li><b>recipe-clash</b>: two or more recipes with the same shape and ingredients but different results (or ingredients that overlap).</li>
 *   <li><b>dead-recipe</b>: a recipe needs an ingredient tag with no items in it. It can never craft.</li>
 *   <li><b>unobtainable-item</b>: a quest wants an item that no recipe, loot table or reward hands out.</li>
 *   <li><b>unobtainable-item</b>: a recipe uses an item that nothing hands out either.</li>
 * </ul>
 *
 * <p>A slot labelled {@link #SPECIAL} can match anything, so recipes with one are left out of the clash check.</p>
 *
 * <p>Pure Java: recipe slots are given as item ids and labels.</p>
 */
public final class RecipeCheck {

    /** More than this many lines in one finding and the rest get cut. */
    private static final int MAX_LISTED = 50;

    /** The label of an input that can match anything, so we never call it the same as another input. */
    public static final String SPECIAL = "a special ingredient";

    /**
     * One crafting input slot: what the recipe accepts.
     *
     * @param items
     *            the item ids that go in (empty for an empty slot).
     * @param label
     *            what we call it when we talk: {@code minecraft:iron_ingot}, or {@code #minecraft:planks}
     *                        (empty for an empty slot).
     */
    public record Slot(Set<String> items, String label) {

        /** An empty slot: nothing accepted, nothing to call it. */
        public static final Slot EMPTY = new Slot(Set.of(), "");

        public boolean isEmpty() {
            return label.isEmpty() && items.isEmpty();
        }

        /** Takes something but nothing in the world actually has it: a tag with no members. */
        boolean dead() {
            // A label with no items is a tag that resolved to nothing; with both blank it is an
            // empty cell, not a dead one.
            return !label.isEmpty() && items.isEmpty();
        }

        /** Can an item land in both slots? Two empty slots also count; otherwise, any item both accept. */
        boolean overlaps(Slot o) {
            // An empty slot overlaps only another empty one, so blank grid cells line up in
            // sameGrid but never match a filled cell.
            if (isEmpty() || o.isEmpty()) {
                return isEmpty() && o.isEmpty();
            }
            // Walks the smaller set and probes the larger one.
            Set<String> small = items.size() <= o.items.size() ? items : o.items;
            Set<String> big = small == items ? o.items : items;
            for (String item : small) {
                if (big.contains(item)) {
                    return true;
                }
            }
            return false;
        }

        /** Do both slots accept exactly the same items? Compares sets, not labels. */
        boolean same(Slot o) {
            return items.equals(o.items);
        }
    }

    /**
     * One crafting recipe, boiled down: just the slots and the grid shape.
     *
     * @param shapeless
     *            whether the slots can go anywhere in the grid.
     */
    private record Recipe(String id, String source, String result, int width, int height, List<Slot> slots, boolean shapeless) {

        /** The slots with something actually in them. */
        List<Slot> filled() {
            return slots.stream().filter(s -> !s.isEmpty()).toList();
        }

        /** The mod this recipe lives in (its id's namespace). */
        String mod() {
            int colon = id.indexOf(':');
            // With no colon, or one at index 0, the whole id is used.
            return colon > 0 ? id.substring(0, colon) : id;
        }
    }

    /** Two recipes that can both fire on one grid. */
    private record Clash(Recipe a, Recipe b, boolean exact) {
    }

    /** Turns an item id into a readable name; null if we don't know it. */
    private final Function<String, String> names;
    /**
     * Turns a mod id like {@code createbigcannons} into its name like {@code Create: Big Cannons}; null/unknown if we don't know it.
     */
    private final Function<String, String> modNames;
    private final List<Recipe> recipes = new ArrayList<>();
    private final Set<String> made = new HashSet<>();
    private final Map<String, Set<String>> questNeeds = new TreeMap<>();
    private boolean playersCanPick;

    public RecipeCheck(Function<String, String> names) {
        // Without mod names, every mod is shown by its id.
        this(names, id -> null);
    }

    /** With mod names, so findings say "Create: Big Cannons" instead of {@code createbigcannons}. */
    public RecipeCheck(Function<String, String> names, Function<String, String> modNames) {
        this.names = names;
        this.modNames = modNames;
    }

    /** A shaped crafting recipe. {@code slots} must be exactly width x height. */
    public void shaped(String id, String source, String result, int width, int height, List<Slot> slots) {
        // Shaped slots are row-major with blanks included, so sameGrid needs exactly width *
        // height of them. List.copyOf also rejects null slots.
        if (slots.size() != width * height) {
            throw new IllegalArgumentException(id + ": " + slots.size() + " slots for " + width + "x" + height);
        }
        recipes.add(new Recipe(id, source, result, width, height, List.copyOf(slots), false));
        made(result);
    }

    /** A recipe whose slots can go anywhere. */
    public void shapeless(String id, String source, String result, List<Slot> slots) {
        // Shapeless recipes get a 0x0 grid; only their filled slot count matters.
        recipes.add(new Recipe(id, source, result, 0, 0, List.copyOf(slots), true));
        made(result);
    }

    /** Something can be got: a recipe result, a loot drop, a quest reward. Keeps {@link #unobtainableIngredients()} honest. */
    public void made(String item) {
        // Stored by base id, so "x{...}" and "x" count as one item; null and empty ids are
        // ignored.
        if (item != null && !item.isEmpty()) {
            made.add(base(item));
        }
    }

    public void madeAll(Collection<String> items) {
        items.forEach(this::made);
    }

    /** Some quest wants this item. */
    public void questNeeds(String questFile, String item) {
        // Keyed by base id in a TreeMap, so findings list items in id order. Each quest file is
        // kept once, in first-seen order.
        questNeeds.computeIfAbsent(base(item), k -> new LinkedHashSet<>()).add(questFile);
    }

    /** With Polymorph, clashes are a choice, not a silent winner, so the finding says so. */
    public void playersCanPick(boolean canPick) {
        playersCanPick = canPick;
    }

    /** How many crafting recipes were added. */
    public int checked() {
        return recipes.size();
    }

    /** Everything worth telling anyone about. */
    public List<Finding> findings() {
        List<Finding> out = new ArrayList<>();
        List<Clash> allClashes = clashes();
        // Each pair is either exact or loose, but one recipe can sit in an exact group and a loose
        // group at once, since the two are grouped separately.
        List<List<Recipe>> exact = groups(allClashes.stream().filter(Clash::exact).toList());
        List<List<Recipe>> loose = groups(allClashes.stream().filter(c -> !c.exact()).toList());
        // With Polymorph the exact groups are INFO with no suggested change; without it they are a
        // WARNING.
        if (!exact.isEmpty() && playersCanPick) {
            out.add(new Finding(Finding.Severity.INFO, "recipe-clash",
                    exact.size() + (exact.size() == 1 ? " recipe clash" : " recipe clashes") + " (players can pick with Polymorph)", "Each group below is crafting recipes with exactly the same ingredients but different results. Polymorph is installed, so players can switch between them at the crafting table:\n\n" + list(exact.stream().map(g -> groupLine(g, true)).toList(), true) + "\n\n" + idList(exact), null, List.of()));
        } else if (!exact.isEmpty()) {
            out.add(new Finding(Finding.Severity.WARNING, "recipe-clash", exact.size() + (exact.size() == 1 ? " recipe clash" : " recipe clashes"), "Each group below is crafting recipes with exactly the same ingredients but different results. Only one recipe of each group ever works (which one depends on load order):\n\n" + list(exact.stream().map(g -> groupLine(g, true)).toList(), true) + "\n\n" + idList(exact), "Remove or change the extra recipes with KubeJS or CraftTweaker, or add Polymorph so players can pick.", List.of()));
        }
        if (!loose.isEmpty()) {
            out.add(new Finding(Finding.Severity.INFO, "recipe-clash", loose.size() + (loose.size() == 1 ? " group of recipes shares" : " groups of recipes share") + " some ingredients", "All of these can still be crafted, but where their ingredients overlap only one comes out, e.g. any planks for a Crafting Table and one kind of planks for a wooden one. Usually fine; if players say a recipe gives the wrong thing, look here:\n\n" + list(loose.stream().map(g -> groupLine(g, false)).toList(), true), null, List.of()));
        }

        List<Recipe> dead = deadRecipes();
        if (!dead.isEmpty()) {
            out.add(new Finding(Finding.Severity.WARNING, "dead-recipe", dead.size() + (dead.size() == 1 ? " recipe can't be crafted" : " recipes can't be crafted"), "A slot asks for a tag with no items in it, so nothing fits:\n" + list(dead.stream().map(this::deadLine).toList(), false) + "\n\nRecipe ids, for KubeJS or CraftTweaker:\n" + list(dead.stream().map(Recipe::id).toList(), false), "Add an item to the tag (KubeJS tags event or a datapack), or change the recipe.", List.of()));
        }

        List<String> stuck = unobtainableQuestItems();
        if (!stuck.isEmpty()) {
            out.add(new Finding(Finding.Severity.INFO, "unobtainable-item", stuck.size() + (stuck.size() == 1 ? " quest item nothing gives" : " quest items nothing gives"), "A quest asks for these, but no recipe, loot table or quest reward gives them. Most come another way (a mob drop, a spell, a machine without a recipe file, trading); check the ones that don't:\n" + list(stuck, false), "Give the item a recipe or a loot drop, or change the quest.", List.of()));
        }

        List<String> notGiven = unobtainableIngredients();
        if (!notGiven.isEmpty()) {
            out.add(new Finding(Finding.Severity.INFO, "unobtainable-item", notGiven.size() + (notGiven.size() == 1 ? " crafting ingredient nothing gives" : " crafting ingredients nothing gives"), "Crafting recipes need these, but no recipe, loot table or quest reward gives them, so those recipes may never be made. Often fine (mob drops, world blocks, trading):\n" + list(notGiven, false), null, List.of()));
        }
        return out;
    }

    /** Pairs of recipes with different results whose ingredients can overlap, each pair once. */
    private List<Clash> clashes() {
        // Recipes with a dead slot or a special ingredient are left out.
        List<Recipe> maybe = recipes.stream().filter(r -> r.slots().stream().noneMatch(s -> s.dead() || SPECIAL.equals(s.label()))).toList();
        Map<String, List<Recipe>> buckets = new HashMap<>();
        for (Recipe r : maybe) {
            // Shapeless recipes are keyed by filled-slot count, such as "n3". Shaped ones are
            // keyed by grid size, such as "3x3", and are also added to their count bucket, so a
            // shaped and a shapeless recipe with the same number of ingredients meet there.
            buckets.computeIfAbsent(r.shapeless() ? "n" + r.filled().size() : r.width() + "x" + r.height(), k -> new ArrayList<>()).add(r);
            if (!r.shapeless()) {
                buckets.computeIfAbsent("n" + r.filled().size(), k -> new ArrayList<>()).add(r);
            }
        }
        Set<String> seen = new HashSet<>();
        List<Clash> out = new ArrayList<>();
        for (Map.Entry<String, List<Recipe>> bucket : buckets.entrySet()) {
            boolean byCount = bucket.getKey().startsWith("n");
            Map<String, List<Recipe>> byItem = new HashMap<>();
            for (Recipe r : bucket.getValue()) {
                for (Slot s : r.filled()) {
                    for (String item : s.items()) {
                        byItem.computeIfAbsent(item, k -> new ArrayList<>()).add(r);
                    }
                }
            }
            for (Recipe a : bucket.getValue()) {
                List<Slot> slots = a.filled();
                // A recipe with no filled slots has nothing to look up and never clashes.
                if (slots.isEmpty()) {
                    continue;
                }
                // Under the overlap test, every filled slot of a must share an item with some slot
                // of b. So b must hold one of the items of a's smallest slot, and looking up only
                // those items keeps the candidates few.
                Slot rare = slots.stream().min(Comparator.comparingInt(s -> s.items().size())).get();
                // An identity set, so a recipe listed under several of the looked-up items is
                // tried once.
                Set<Recipe> candidates = Collections.newSetFromMap(new IdentityHashMap<>());
                for (String item : rare.items()) {
                    candidates.addAll(byItem.getOrDefault(item, List.of()));
                }
                for (Recipe b : candidates) {
                    // Recipes making the same base item are never a clash, whatever their
                    // ingredients.
                    if (a == b || base(a.result()).equals(base(b.result()))) {
                        continue;
                    }
                    // Count buckets compare pairs with at least one shapeless recipe;
                    // grid buckets compare two shaped recipes of the same size.
                    if (byCount ? !(a.shapeless() || b.shapeless()) : a.shapeless() || b.shapeless()) {
                        continue;
                    }
                    // An order-free key, so a pair found again from b's side, or in a second
                    // bucket, is reported once.
                    String pair = a.id().compareTo(b.id()) < 0 ? a.id() + "|" + b.id() : b.id() + "|" + a.id();
                    if (!seen.add(pair)) {
                        continue;
                    }
                    if (byCount ? !matches(a.filled(), b.filled(), Slot::overlaps) : !sameGrid(a, b, Slot::overlaps)) {
                        continue;
                    }
                    // Ordered by id, so a clash reads the same however the pair was found.
                    Recipe first = a.id().compareTo(b.id()) < 0 ? a : b;
                    Recipe second = first == a ? b : a;
                    // Only pairs that already overlap get the stricter test; exact means every
                    // matched slot accepts exactly the same item set.
                    boolean exact = byCount ? matches(a.filled(), b.filled(), Slot::same) : sameGrid(a, b, Slot::same);
                    out.add(new Clash(first, second, exact));
                }
            }
        }
        return out;
    }

    /** Group clashing pairs into chains: a clashes with b, b with c -> one group {a, b, c}. */
    private List<List<Recipe>> groups(List<Clash> pairs) {
        // Union-find keyed by identity; a recipe enters the map on its first clash.
        Map<Recipe, Recipe> parent = new IdentityHashMap<>();
        for (Clash c : pairs) {
            Recipe ra = root(parent, c.a()), rb = root(parent, c.b());
            if (ra != rb) {
                // Which root ends up on top doesn't matter, since groups are sorted afterwards.
                parent.put(ra, rb);
            }
        }
        Map<Recipe, List<Recipe>> byRoot = new IdentityHashMap<>();
        // Iterates a copy because root() writes back into parent while walking.
        for (Recipe r : new ArrayList<>(parent.keySet())) {
            byRoot.computeIfAbsent(root(parent, r), k -> new ArrayList<>()).add(r);
        }
        Comparator<Recipe> byNameThenId = Comparator.comparing((Recipe r) -> plainName(r.result())).thenComparing(Recipe::id);
        List<List<Recipe>> out = new ArrayList<>();
        for (List<Recipe> g : byRoot.values()) {
            // Members are sorted by display name, then id, and groups by their first member, so
            // output order doesn't depend on identity-hash order.
            g.sort(byNameThenId);
            out.add(g);
        }
        out.sort(Comparator.comparing((List<Recipe> g) -> plainName(g.get(0).result())).thenComparing(g -> g.get(0).id()));
        return out;
    }

    private static Recipe root(Map<Recipe, Recipe> parent, Recipe r) {
        // First sight of a recipe makes it its own root. After the walk, r points straight at its
        // root to shorten later walks.
        parent.putIfAbsent(r, r);
        Recipe p = parent.get(r);
        while (p != parent.get(p)) {
            p = parent.get(p);
        }
        parent.put(r, p);
        return p;
    }

    /** One plain-English line for a group: what it makes, the ingredients when they're identical, who added it. */
    private String groupLine(List<Recipe> group, boolean exact) {
        List<String> results = group.stream().map(r -> plainName(r.result())).distinct().toList();
        // One shared display name means one output in several versions; otherwise up to five
        // distinct names are listed.
        String output = results.size() == 1 ? results.get(0) + " (" + group.size() + " versions)" : shortList(results, " / ", 5);
        // Only exact groups share one ingredient list, so the first recipe's list speaks for all.
        String how = exact ? " - from " + ingredients(group.get(0)) : " - share some ingredients";
        List<String> mods = group.stream().map(this::addedBy).distinct().toList();
        return output + how + "\n    " + shortList(mods, ", ", 8);
    }

    /** The ingredients counted, e.g. {@code 2x any logs + 1x Dirt}, at most four kinds listed. */
    private String ingredients(Recipe recipe) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Slot s : recipe.filled()) {
            // Counted per spoken name in first-seen order, so two tags with the same spoken name
            // merge into one count.
            counts.merge(slotName(s), 1, Integer::sum);
        }
        List<String> parts = new ArrayList<>();
        counts.forEach((name, n) -> parts.add(n + "x " + name));
        return shortList(parts, " + ", 4);
    }

    /** A slot for a human: items by their plain names, and a tag as {@link #tagName}, not the id. */
    private String slotName(Slot s) {
        if (s.label().isEmpty()) {
            // An unlabelled but filled slot is named after its first item.
            return s.items().isEmpty() ? "?" : plainName(s.items().iterator().next());
        }
        List<String> out = new ArrayList<>();
        // Labels may join alternatives with " or ". Parts starting with '#' are tags and parts
        // with a namespace are item ids; anything else, like SPECIAL, is kept as it stands.
        for (String part : s.label().split(" or ")) {
            if (part.startsWith("#")) {
                out.add(tagName(part.substring(1)));
            } else if (part.indexOf(':') > 0) {
                out.add(plainName(part));
            } else {
                out.add(part);
            }
        }
        return String.join(" or ", out);
    }

    /**
     * A tag id as you'd say it: minecraft:logs -> "any logs"; forge:ingots/iron -> "any iron ingot"; forge:ores/gems -> "any gem" ("ss" endings stay as they are).
     */
    public static String tagName(String id) {
        int colon = id.indexOf(':');
        // Only the path after the namespace; with no colon, the whole id.
        String[] parts = (colon >= 0 ? id.substring(colon + 1) : id).split("/");
        String last = parts[parts.length - 1].replace('_', ' ');
        if (parts.length == 1) {
            return "any " + last;
        }
        // Example: forge:ores/gems ends in "gems", a plural, giving "any gem". For
        // forge:ingots/iron the last part is not plural, so the singular first segment follows it:
        // "any iron ingot". Only the first and last segments are used.
        if (plural(last)) {
            return "any " + last.substring(0, last.length() - 1);
        }
        String kind = parts[0].replace('_', ' ');
        if (plural(kind)) {
            kind = kind.substring(0, kind.length() - 1);
        }
        return "any " + last + " " + kind;
    }

    private static boolean plural(String word) {
        // "glass" ends in "ss" and is kept as is.
        return word.endsWith("s") && !word.endsWith("ss");
    }

    /**
     * The mod a recipe came from, or how it got in: from its source, or from the recipe id's namespace for mod jars and scripts.
     */
    private String addedBy(Recipe r) {
        String source = r.source();
        // With no source, or the generic "a script", the id namespace decides which script engine
        // to name.
        if (source == null || source.isEmpty() || source.equals("a script")) {
            if (r.mod().equals("crafttweaker")) {
                return "your CraftTweaker script";
            }
            if (r.mod().equals("kubejs")) {
                return "your KubeJS script";
            }
            return "a script";
        }
        if (source.equals("vanilla")) {
            return "Minecraft";
        }
        if (source.startsWith("mod/") || source.startsWith("mod:")) {
            // "mod/" and "mod:" are both four characters, so one cut serves both, and anything
            // after a comma is dropped: "mod:create,x" gives "create".
            String mod = source.substring(4);
            int comma = mod.indexOf(',');
            return modName(comma > 0 ? mod.substring(0, comma) : mod);
        }
        if (source.endsWith(".jar")) {
            return modName(r.mod());
        }
        // "file/" and "data/" are both five characters.
        return "datapack " + (source.startsWith("file/") || source.startsWith("data/") ? source.substring(5) : source);
    }

    /** A mod id as its proper name (createbigcannons -> Create: Big Cannons), minecraft named, the id itself when we don't know it. */
    private String modName(String id) {
        if (id.equals("minecraft")) {
            return "Minecraft";
        }
        String name = modNames.apply(id);
        // A blank or missing name falls back to the id.
        return name != null && !name.isBlank() ? name.strip() : id;
    }

    /** The same groups as one line of ids each, so KubeJS/CraftTweaker knows exactly what to remove. */
    private String idList(List<List<Recipe>> groups) {
        List<String> lines = groups.stream().map(g -> plainName(g.get(0).result()) + ": " + String.join(", ", g.stream().map(Recipe::id).toList())).toList();
        return "Recipe ids, for KubeJS or CraftTweaker:\n" + list(lines, false);
    }

    /** The first {@code max} parts, then a count of the rest. */
    private static String shortList(List<String> parts, String separator, int max) {
        if (parts.size() <= max) {
            return String.join(separator, parts);
        }
        // Example: seven parts with max 5 give the first five, then "+2 more".
        return String.join(separator, parts.subList(0, max)) + separator + "+" + (parts.size() - max) + " more";
    }

    /** Every cell fits, for same-shaped grids, in the same layout or mirrored. */
    private static boolean sameGrid(Recipe a, Recipe b, BiPredicate<Slot, Slot> pred) {
        if (a.width() != b.width() || a.height() != b.height()) {
            return false;
        }
        // Both the straight and the mirrored layout are tracked in one pass, and the check stops
        // only once both have failed. In a row 3 wide, cell 0 of a is compared with cell 0 of b
        // and, mirrored, with cell 2.
        boolean same = true, mirrored = true;
        for (int y = 0; y < a.height(); y++) {
            for (int x = 0; x < a.width(); x++) {
                // Slots are row-major: cell (x, y) is at y * width + x.
                Slot here = a.slots().get(y * a.width() + x);
                if (same && !pred.test(here, b.slots().get(y * b.width() + x))) {
                    same = false;
                }
                if (mirrored && !pred.test(here, b.slots().get(y * b.width() + (b.width() - 1 - x)))) {
                    mirrored = false;
                }
                if (!same && !mirrored) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Could every slot of {@code a} take its own distinct slot of {@code b}? Yes iff the compatibility graph has a perfect matching, and asking each item only what first fits is not enough (an item can pick an option but strand another). */
    private static boolean matches(List<Slot> a, List<Slot> b, BiPredicate<Slot, Slot> pred) {
        if (a.size() != b.size()) {
            return false;
        }
        int[] matchOfB = new int[b.size()];
        Arrays.fill(matchOfB, -1);
        // Each slot of a gets a fresh visited array, and each call may move earlier slots onto
        // other b slots. Example: a = [any planks, oak planks] and b = [oak planks, birch planks].
        // Any planks first takes oak, then oak planks bumps it onto birch, and both fit.
        for (int i = 0; i < a.size(); i++) {
            if (!augment(i, a, b, matchOfB, new boolean[b.size()], pred)) {
                return false;
            }
        }
        return true;
    }

    private static boolean augment(int i, List<Slot> a, List<Slot> b, int[] matchOfB, boolean[] seen, BiPredicate<Slot, Slot> pred) {
        for (int j = 0; j < b.size(); j++) {
            if (seen[j] || !pred.test(a.get(i), b.get(j))) {
                continue;
            }
            seen[j] = true;
            // Take j if it is free, or if the slot holding it can move elsewhere; seen stops this
            // search from revisiting a b slot.
            if (matchOfB[j] < 0 || augment(matchOfB[j], a, b, matchOfB, seen, pred)) {
                matchOfB[j] = i;
                return true;
            }
        }
        return false;
    }

    /** Recipes that can never craft: a slot asked for a tag nothing answers to. */
    private List<Recipe> deadRecipes() {
        List<Recipe> out = new ArrayList<>();
        for (Recipe r : recipes) {
            if (r.slots().stream().anyMatch(Slot::dead)) {
                out.add(r);
            }
        }
        out.sort(Comparator.<Recipe, String>comparing(r -> plainName(r.result())).thenComparing(Recipe::id));
        return out;
    }

    /** A line for a dead recipe: who added it and what tags are empty. */
    private String deadLine(Recipe recipe) {
        List<String> tags = recipe.slots().stream().filter(Slot::dead).map(Slot::label).distinct().toList();
        return plainName(recipe.result()) + " (" + addedBy(recipe) + "): needs " + String.join(", ", tags) + (tags.size() == 1 ? ", which has no items" : ", which have no items");
    }

    /** Quest items nothing can produce. */
    private List<String> unobtainableQuestItems() {
        List<String> out = new ArrayList<>();
        questNeeds.forEach((item, quests) -> {
            if (gettable(item)) {
                return;
            }
            out.add(itemWithMod(item) + ": asked in " + String.join(", ", quests.stream().map(RecipeCheck::questName).toList()));
        });
        return out;
    }

    /** Ingredients nothing gives, quest items aside: recipes you may never reach. */
    private List<String> unobtainableIngredients() {
        Map<String, Set<Recipe>> missing = new TreeMap<>();
        for (Recipe r : recipes) {
            for (Slot s : r.slots()) {
                // A slot is reachable if any item it accepts is gettable. Blank slots are skipped,
                // and dead tags are reported as dead recipes instead.
                if (s.isEmpty() || s.dead() || s.items().stream().anyMatch(this::gettable)) {
                    continue;
                }
                // The slot's first item stands for the whole slot; through slot() that is the
                // first item given.
                String item = s.items().iterator().next();
                // Quest items already have their own finding.
                if (questNeeds.containsKey(base(item))) {
                    continue;
                }
                missing.computeIfAbsent(base(item), k -> new LinkedHashSet<>()).add(r);
            }
        }
        List<String> out = new ArrayList<>();
        // Each item names its first recipe in add order and counts the rest.
        missing.forEach((item, users) -> out.add(itemWithMod(item) + ": needed for " + plainName(users.iterator().next().result()) + (users.size() > 1 ? " and " + (users.size() - 1) + " more" : "")));
        return out;
    }

    /** Made by something we were told about, or counted as obtainable anyway (minecraft items, spawn eggs, buckets). */
    private boolean gettable(String item) {
        String id = base(item);
        if (made.contains(id)) {
            return true;
        }
        int colon = id.indexOf(':');
        String ns = colon > 0 ? id.substring(0, colon) : "minecraft";
        // Ids without a namespace are taken as minecraft. Every minecraft item, spawn egg and
        // bucket counts as obtainable without being reported made.
        return ns.equals("minecraft") || id.endsWith("_spawn_egg") || id.endsWith("_bucket");
    }

    /** An item id without its components (anything from the first '{'). */
    private static String base(String item) {
        int brace = item.indexOf('{');
        // "minecraft:potion{...}" becomes "minecraft:potion"; everything from the first brace
        // goes.
        return brace >= 0 ? item.substring(0, brace) : item;
    }

    /** A display name, or the id when we don't have one. */
    private String plainName(String id) {
        id = base(id);
        String name = cleanName(names.apply(id));
        return name != null && !name.isEmpty() ? name : id;
    }

    /** "Diamond (Minecraft)": the name plus the mod that owns it, for the base id (no components). */
    private String itemWithMod(String id) {
        id = base(id);
        String name = plainName(id);
        // With no readable name, the mod suffix is left off too.
        if (name.equals(id)) {
            return id; // no readable name: the id is all we have
        }
        int colon = id.indexOf(':');
        return colon > 0 ? name + " (" + modName(id.substring(0, colon)) + ")" : name;
    }

    /** A quest file path as a short name: no "chapters/" prefix, no ".snbt". */
    private static String questName(String path) {
        String name = path.startsWith("chapters/") ? path.substring("chapters/".length()) : path;
        // ".snbt" is five characters.
        return name.endsWith(".snbt") ? name.substring(0, name.length() - 5) : name;
    }

    /** A display name that's actually one: not a format spec, not a translation key, no § codes. */
    public static String cleanName(String name) {
        if (name == null) {
            return null;
        }
        // Drops each § and the character after it. Strings still holding %s, or shaped like item.x
        // or block.x keys, become null, so plainName falls back to the id.
        name = name.replaceAll("§.", "").trim();
        return name.contains("%s") || name.matches("(item|block)\\.[a-z0-9_./]+") ? null : name;
    }

    /** The first lines only, as a dashed list, so a pack's worth of findings doesn't turn the panel into a wall. */
    private static String list(List<String> items, boolean blankLines) {
        StringBuilder sb = new StringBuilder();
        // At most MAX_LISTED (50) lines: 53 items give 50 lines and "...and 3 more".
        for (int i = 0; i < items.size() && i < MAX_LISTED; i++) {
            if (blankLines && i > 0) {
                sb.append('\n');
            }
            sb.append("- ").append(items.get(i)).append('\n');
        }
        if (items.size() > MAX_LISTED) {
            sb.append("...and ").append(items.size() - MAX_LISTED).append(" more\n");
        }
        // Drops the final newline so callers can join sections with "\n\n".
        return sb.toString().stripTrailing();
    }

    /**
     * A slot that accepts any of {@code items}, named {@code label} (null becomes empty).
     */
    public static Slot slot(String label, Collection<String> items) {
        return new Slot(new LinkedHashSet<>(items), label == null ? "" : label);
    }
}
