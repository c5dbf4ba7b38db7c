// Stand-in for the host loader: NeoForge and its FML.
package net.neoforged.neoforgespi.language;

/** What a mod declares about itself. */
public interface IModInfo {
    String getModId();

    String getDisplayName();

    IModFileInfo getOwningFile();
}
