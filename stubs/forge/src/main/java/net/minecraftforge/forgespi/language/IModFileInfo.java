// Stand-in for Forge 1.20.1 (47.x) as the mod sees it; only what the mod and the host runner call.
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

/** A mod file's mods.toml. */
public interface IModFileInfo {
    IModFile getFile();
}
