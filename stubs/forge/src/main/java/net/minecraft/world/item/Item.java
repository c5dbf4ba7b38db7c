// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Item {
    public Item(Properties properties) {}

    /** getDescriptionId: item.NAMESPACE.PATH from the registry id. */
    public String m_5524_() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    /** getDescription */
    public Component m_41466_() {
        return Component.m_237115_(m_5524_());
    }

    public static class Properties {
    }
}
