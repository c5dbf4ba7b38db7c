// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    /** BLOCK */
    public static final Registry<Block> f_256975_ = new MappedRegistry<>(new ResourceLocation("minecraft", "air"));
    /** ITEM */
    public static final Registry<Item> f_257033_ = new MappedRegistry<>(new ResourceLocation("minecraft", "air"));

    static {
        // The game's bootstrap fills the registries before anything reads them.
        Registry.m_122965_(f_256975_, new ResourceLocation("minecraft", "air"), new Block());
        try {
            Class.forName("net.minecraft.world.item.Items");
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private BuiltInRegistries() {}
}
