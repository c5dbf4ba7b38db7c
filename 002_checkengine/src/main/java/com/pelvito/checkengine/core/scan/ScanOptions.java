package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.model.Side;

import java.util.Set;

/**
 * What a scan is run for: the side, the Minecraft and loader versions, the mod ids it leaves out
 * and the loader's name. {@code neoforgeVersion} holds the loader's version whatever the loader.
 */
public record ScanOptions(Side side, String minecraftVersion, String neoforgeVersion, Set<String> ignored,
                          String loaderName) {

    /** The loader is Forge for Minecraft 1.20.1 and NeoForge otherwise. */
    public ScanOptions(Side side, String minecraftVersion, String loaderVersion, Set<String> ignored) {
        this(side, minecraftVersion, loaderVersion, ignored,
                "1.20.1".equals(minecraftVersion) ? "Forge" : "NeoForge");
    }
}
