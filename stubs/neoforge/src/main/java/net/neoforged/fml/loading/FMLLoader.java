// Stand-in for the host loader: NeoForge and its FML.
package net.neoforged.fml.loading;

/** The versions the stand-in plays: Minecraft 1.21.1 on NeoForge 21.1. */
public final class FMLLoader {
    private static final VersionInfo VERSIONS = new VersionInfo("21.1.172", "1.21.1");

    private FMLLoader() {}

    public static VersionInfo versionInfo() {
        return VERSIONS;
    }
}
