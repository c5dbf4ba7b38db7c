// Stand-in for Forge 1.20.1 (47.x) as the mod sees it; only what the mod and the host runner call.
package net.minecraftforge.fml.loading;

public class FMLLoader {
    /** The versions this stand-in stands in for. */
    private static final VersionInfo VERSIONS = new VersionInfo("47.4.0", "1.20.1");

    private FMLLoader() {}

    public static VersionInfo versionInfo() {
        return VERSIONS;
    }
}
