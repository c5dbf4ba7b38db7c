// Stand-in for the host loader: NeoForge and its FML.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's folders, under the game folder the game was started in. */
public enum FMLPaths {
    GAMEDIR(""), MODSDIR("mods"), CONFIGDIR("config");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) {
        this.relative = relative;
        this.absolute = Path.of(relative).toAbsolutePath().normalize();
    }

    /** Points every folder under the given game folder. */
    public static void loadAbsolutePaths(Path gameDir) {
        for (FMLPaths p : values()) p.absolute = gameDir.resolve(p.relative).toAbsolutePath().normalize();
    }

    public Path get() {
        return absolute;
    }
}
