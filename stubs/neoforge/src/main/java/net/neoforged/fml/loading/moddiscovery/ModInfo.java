// Stand-in for the host loader: NeoForge and its FML.
package net.neoforged.fml.loading.moddiscovery;

import java.nio.file.Path;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

/** A mod as read from its file's neoforge.mods.toml. */
public record ModInfo(String modId, String displayName, Path file) implements IModInfo {
    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public IModFileInfo getOwningFile() {
        return () -> () -> file;
    }
}
