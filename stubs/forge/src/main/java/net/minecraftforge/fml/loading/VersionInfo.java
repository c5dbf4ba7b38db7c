// Stand-in for Forge 1.20.1 (47.x) as the mod sees it; only what the mod and the host runner call.
package net.minecraftforge.fml.loading;

public record VersionInfo(String forgeVersion, String mcVersion) {
}
