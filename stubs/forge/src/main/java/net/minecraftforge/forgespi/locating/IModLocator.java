// Stand-in for Forge 1.20.1 (47.x) as the mod sees it; only what the mod and the host runner call.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * An early service that finds mod files; found through the ServiceLoader. Forge hands every locator the
 * launch's arguments, then has each scan, before it lists the mods.
 */
public interface IModLocator {
    /** A mod file found, or why one couldn't be read. */
    record ModFileOrException(IModFile file, RuntimeException ex) {}

    List<ModFileOrException> scanMods();

    String name();

    void scanFile(IModFile modFile, Consumer<Path> pathConsumer);

    void initArguments(Map<String, ?> arguments);

    boolean isValid(IModFile modFile);
}
