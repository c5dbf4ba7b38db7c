// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.fml.ModList;

/** The game's server: its commands, its loaded recipes and data. */
public class MinecraftServer {
    private final RecipeManager recipes;
    private final ResourceManager resources;
    private final boolean dedicated;
    private final Commands commands;

    /** The server the client runs for its own world, with the data it has loaded. */
    public MinecraftServer(RecipeManager recipes, ResourceManager resources, boolean dedicated) {
        this.recipes = recipes;
        this.resources = resources;
        this.dedicated = dedicated;
        this.commands = new Commands();
    }

    /** The client's own server, which loads the mods' data as it starts. */
    public MinecraftServer() {
        this(modData());
    }

    /** The item tags load first, then the recipes, which ask for them. */
    private MinecraftServer(ResourceManager data) {
        this(new RecipeManager(RecipeManager.load(data,
                new TagLoader<>(id -> Optional.ofNullable(BuiltInRegistries.ITEM.getValue(id)), "tags/item").loadAndBuild(data))),
                data, false);
    }

    /**
     * The mods' data: each mod jar's data folder is a pack, "mod/MODID"; its file
     * data/NAMESPACE/PATH is NAMESPACE:PATH.
     */
    private static ResourceManager modData() {
        Map<Identifier, List<Resource>> files = new LinkedHashMap<>();
        ModList.get().modJars().forEach((jar, modId) -> {
            try (JarFile file = new JarFile(jar.toFile())) {
                for (JarEntry e : file.stream().toList()) {
                    String[] parts = e.getName().split("/", 3);
                    Identifier id = parts.length == 3 && parts[0].equals("data") && !e.isDirectory()
                            ? Identifier.tryParse(parts[1] + ":" + parts[2]) : null;
                    if (id == null) continue;
                    files.computeIfAbsent(id, k -> new ArrayList<>())
                            .add(new Resource("mod/" + modId, file.getInputStream(e).readAllBytes()));
                }
            } catch (IOException e) {
                // A jar the game can't read gives no data.
            }
        });
        return (path, filter) -> {
            Map<Identifier, List<Resource>> out = new LinkedHashMap<>();
            files.forEach((id, stack) -> {
                if (id.getPath().startsWith(path + "/") && filter.test(id)) out.put(id, stack);
            });
            return out;
        };
    }

    public RecipeManager getRecipeManager() {
        return recipes;
    }

    public ResourceManager getResourceManager() {
        return resources;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public Commands getCommands() {
        return commands;
    }
}
