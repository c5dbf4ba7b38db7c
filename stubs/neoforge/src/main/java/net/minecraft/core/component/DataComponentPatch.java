// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.core.component;

import java.util.Map;

/** The components a stack sets beyond its item's defaults. */
public record DataComponentPatch(Map<String, Object> changes) {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    public boolean isEmpty() {
        return changes.isEmpty();
    }
}
