// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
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
