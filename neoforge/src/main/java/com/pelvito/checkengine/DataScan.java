package com.pelvito.checkengine;

import com.pelvito.checkengine.core.data.RecipeCheck;
import com.pelvito.checkengine.core.model.Side;
import com.pelvito.checkengine.core.scan.Finding;
import com.pelvito.checkengine.core.scan.PackScan;
import com.pelvito.checkengine.core.scan.Report;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The scan behind /checkengine scan: the pack as the boot check scans it, plus the recipes the
 * running server loaded, written where the report screen reads it.
 */
final class DataScan {

    /** Where the report lands, in the checkengine folder. */
    static final String FILE = "scan-report.txt";

    private DataScan() {}

    /** Scans, checks the server's recipes and writes the report; returns the file written. */
    static Path run(MinecraftServer server) throws IOException {
        Path game = FMLPaths.GAMEDIR.get();
        // A dedicated server is scanned as one, so client-only mods on it are told.
        Report pack = PackScan.scan(game, BootCheck.options(server.isDedicatedServer() ? Side.SERVER : Side.CLIENT));
        RecipeCheck recipes = RecipeReader.read(server, sources(server));
        // With Polymorph a clash is the player's pick, not a silent winner.
        recipes.playersCanPick(ModList.get().isLoaded("polymorph"));
        List<Finding> findings = new ArrayList<>(pack.findings());
        findings.addAll(recipes.findings());
        Path file = BootCheck.outputFolder().resolve(FILE);
        PackScan.write(new Report(pack.jars(), pack.options(), pack.changes(), findings), file);
        CheckEngine.LOGGER.info("Check Engine: scanned {} recipes, report in {}", recipes.checked(), file);
        return file;
    }

    /**
     * Recipe id to the pack its file came from ("vanilla", "mod:create", "file/extra.zip"). A
     * recipe with no file was added by a script.
     */
    private static Map<String, String> sources(MinecraftServer server) {
        Map<String, String> out = new HashMap<>();
        // data/<namespace>/recipe/<path>.json is the recipe <namespace>:<path>
        server.getResourceManager().listResources("recipe", id -> id.getPath().endsWith(".json"))
                .forEach((id, resource) -> out.put(id.getNamespace() + ":" + id.getPath().substring(
                        "recipe/".length(), id.getPath().length() - ".json".length()), resource.sourcePackId()));
        return out;
    }

    /** The item's shown name; an id that names no registered item comes back unchanged. */
    static String itemName(String id) {
        Identifier key = Identifier.tryParse(id);
        if (key != null && BuiltInRegistries.ITEM.containsKey(key)) {
            return BuiltInRegistries.ITEM.getValue(key).getName().getString();
        }
        return id;
    }

    /** The mod's display name, or null when no such mod is loaded. */
    static String modName(String modId) {
        return ModList.get().getModContainerById(modId)
                .map(c -> c.getModInfo().getDisplayName())
                .orElse(null);
    }
}
