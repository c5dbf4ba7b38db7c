// Stand-in for the host loader: NeoForge and its FML.
package net.neoforged.neoforgespi;

import java.nio.file.Path;

/** What the early services know of the launch: the game folder and the files already located. */
public interface ILaunchContext {
    Path gameDirectory();

    /** Marks a file as located, so no other locator picks it up; false when it already was. */
    boolean addLocated(Path path);

    boolean isLocated(Path path);
}
