// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class ItemStack {
    private final Item item;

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

    /** getHoverName */
    public Component m_41786_() {
        return item.m_41466_();
    }
}
