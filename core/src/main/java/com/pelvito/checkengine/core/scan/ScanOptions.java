package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.model.Side;

import java.util.Set;

/**
 * What a scan is run for: the side, the Minecraft and loader versions and the mod ids it leaves
 * out.
 */
public record ScanOptions(Side side, String minecraftVersion, String loaderVersion, Set<String> ignored) {

    /** The loader's name for this Minecraft version. */
    public String loaderName() {
        return loaderFor(minecraftVersion);
    }

    /** The loader is Forge for Minecraft 1.20.1 and NeoForge otherwise. */
    static String loaderFor(String minecraftVersion) {
        return "1.20.1".equals(minecraftVersion) ? "Forge" : "NeoForge";
    }
}
