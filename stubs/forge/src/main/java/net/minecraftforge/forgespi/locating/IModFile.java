// Stand-in for Forge 1.20.1 (47.x) as the mod sees it; only what the mod and the host runner call.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

/** A mod file: a jar, or a folder of classes in a development run. */
public interface IModFile {
    Path getFilePath();
}
