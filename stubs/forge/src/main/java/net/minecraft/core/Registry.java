// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    /** keySet */
    Set<ResourceLocation> m_6566_();

    /** getKey */
    ResourceLocation m_7981_(T value);

    /** containsKey */
    boolean m_7804_(ResourceLocation id);

    /** get */
    T m_7745_(ResourceLocation id);

    /** register */
    static <T> T m_122965_(Registry<? super T> registry, ResourceLocation id, T value) {
        ((MappedRegistry<? super T>) registry).register(id, value);
        return value;
    }
}
