// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client.gui.narration;

/** Something the narrator can read; the stand-in has no narrator. */
public interface NarratableEntry {
}
