// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class ItemStack {
    private final Item item;
    private Component hoverName;

    public ItemStack(Item item) {
        this.item = item;
    }

    /** isEmpty */
    public boolean m_41619_() {
        return item == Items.f_41852_;
    }

    /** getItem */
    public Item m_41720_() {
        return item;
    }

    /** getTag: no stack here is given one. */
    public CompoundTag m_41783_() {
        return null;
    }

    /** getHoverName: the name this stack was given, else its item's. */
    public Component m_41786_() {
        return hoverName != null ? hoverName : item.m_41466_();
    }

    /** setHoverName */
    public ItemStack m_41714_(Component name) {
        hoverName = name;
        return this;
    }
}
