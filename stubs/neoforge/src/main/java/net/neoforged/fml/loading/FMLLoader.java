// Stand-in for the host loader: NeoForge and its FML.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The versions the stand-in plays: Minecraft 1.21.1 on NeoForge 21.1. */
public final class FMLLoader {
    private static final VersionInfo VERSIONS = new VersionInfo("21.1.172", "1.21.1");

    private FMLLoader() {}

    /** The host runs the client. */
    public static Dist getDist() {
        return Dist.CLIENT;
    }

    public static VersionInfo versionInfo() {
        return VERSIONS;
    }
}
