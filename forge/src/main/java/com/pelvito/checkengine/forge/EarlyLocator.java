package com.pelvito.checkengine.forge;

import com.pelvito.checkengine.early.EarlyCheck;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.forgespi.locating.IModLocator;

/**
 * Check Engine's early entry on Forge: a mod locator, which Forge starts before it lists the mods. It
 * finishes what the last session left and opens the setup check's window; it locates no mods itself.
 */
public final class EarlyLocator implements IModLocator {

    @Override
    public void initArguments(Map<String, ?> arguments) {
        // Forge hands every locator its arguments before any of them scans, so the mods folder is
        // changed before it is read.
        EarlyCheck.run(FMLPaths.GAMEDIR.get());
    }

    @Override
    public List<ModFileOrException> scanMods() {
        return List.of();
    }

    @Override
    public String name() {
        return "checkengine";
    }

    @Override
    public void scanFile(IModFile modFile, Consumer<Path> pathConsumer) {}

    @Override
    public boolean isValid(IModFile modFile) {
        return false;
    }
}
