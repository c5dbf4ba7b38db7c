// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.world.item.crafting.display;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;

/** What a slot of a recipe display shows. */
public interface SlotDisplay {
    record ItemSlotDisplay(Holder<Item> item) implements SlotDisplay {}

    record ItemStackSlotDisplay(ItemStackTemplate stack) implements SlotDisplay {}
}
