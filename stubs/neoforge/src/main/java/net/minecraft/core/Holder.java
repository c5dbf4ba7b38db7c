// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.core;

/** A reference to a registry entry. */
public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }
}
