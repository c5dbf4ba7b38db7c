// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.core;

/** The registries a server has loaded; nothing here reads them through it. */
public interface RegistryAccess {
    interface Frozen extends RegistryAccess {
    }
}
