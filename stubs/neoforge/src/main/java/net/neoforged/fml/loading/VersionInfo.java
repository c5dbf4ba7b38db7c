// Stand-in for the host loader: NeoForge and its FML.
package net.neoforged.fml.loading;

public record VersionInfo(String neoForgeVersion, String mcVersion) {}
