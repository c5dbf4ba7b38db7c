// Stand-in for the host loader: NeoForge and its FML.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;

/** The mods loaded this session. */
public class ModList {
    private static ModList instance = new ModList(List.of());

    private final List<ModContainer> containers;

    private ModList(List<ModContainer> containers) {
        this.containers = List.copyOf(containers);
    }

    /** Sets the loaded mods, as the loader does once it has found them. */
    public static ModList of(List<ModContainer> containers) {
        instance = new ModList(containers);
        return instance;
    }

    public static ModList get() {
        return instance;
    }

    public List<IModInfo> getMods() {
        return containers.stream().map(ModContainer::getModInfo).toList();
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return containers.stream().filter(c -> c.getModId().equals(modId)).findFirst();
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    /**
     * The mods folder's jars that hold mods, in load order, each with its first mod's id: the game
     * reads their assets and data.
     */
    public Map<Path, String> modJars() {
        Map<Path, String> jars = new LinkedHashMap<>();
        for (IModInfo mod : getMods()) {
            Path file = mod.getOwningFile().getFile().getFilePath();
            if (file != null && file.startsWith(FMLPaths.MODSDIR.get())) jars.putIfAbsent(file, mod.getModId());
        }
        return jars;
    }
}
