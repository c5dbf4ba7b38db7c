// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.network.chat;

/** Text that can be measured and split. */
public interface FormattedText {
    String getString();
}
