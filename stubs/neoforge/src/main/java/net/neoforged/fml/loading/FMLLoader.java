// Stand-in for the host loader: NeoForge and its FML.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The versions the stand-in plays: Minecraft 1.21.1 on NeoForge 21.1, as a client. */
public final class FMLLoader {
    private static final VersionInfo VERSIONS = new VersionInfo("21.1.172", "4.0.39", "1.21.1", "20240808.144430");

    private FMLLoader() {}

    public static VersionInfo versionInfo() {
        return VERSIONS;
    }

    public static Dist getDist() {
        return Dist.CLIENT;
    }
}
