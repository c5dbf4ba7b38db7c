// Stand-in for the host loader: NeoForge and its FML.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
