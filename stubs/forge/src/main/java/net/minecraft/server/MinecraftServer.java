// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.server;

import host.ClassPath;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.fml.ModList;

/**
 * The integrated server of a singleplayer game. As it starts it loads the mods' data (the item
 * tags, then the recipes) and makes its commands, asking mods for theirs.
 */
public class MinecraftServer {
    private final RegistryAccess.Frozen registries = new RegistryAccess.Frozen() {};
    private final RecipeManager recipes = new RecipeManager();
    private final ResourceManager resources = modData();
    private final Commands commands = new Commands();

    public MinecraftServer() {
        Map<ResourceLocation, List<Item>> tags = new TagLoader<Item>(id -> BuiltInRegistries.f_257033_.m_7804_(id)
                ? Optional.of(BuiltInRegistries.f_257033_.m_7745_(id)) : Optional.empty(), "tags/items")
                .loadAndBuild(resources);
        recipes.m_44024_(RecipeManager.load(resources, tags));
    }

    /**
     * The mods' data: Forge reads the data folder of every mod jar as one pack, "mod_resources";
     * the file data/NAMESPACE/PATH is NAMESPACE:PATH.
     */
    private static ResourceManager modData() {
        Map<ResourceLocation, List<Resource>> files = new LinkedHashMap<>();
        for (Path jar : ModList.get().modJars()) {
            for (String name : ClassPath.files(jar)) {
                String[] parts = name.split("/", 3);
                ResourceLocation id = parts.length == 3 && parts[0].equals("data")
                        ? ResourceLocation.m_135820_(parts[1] + ":" + parts[2]) : null;
                if (id == null) continue;
                files.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource("mod_resources", ClassPath.read(jar, name)));
            }
        }
        return (path, filter) -> {
            Map<ResourceLocation, List<Resource>> out = new LinkedHashMap<>();
            files.forEach((id, stack) -> {
                if (id.m_135815_().startsWith(path + "/") && filter.test(id)) out.put(id, stack);
            });
            return out;
        };
    }

    /** registryAccess */
    public RegistryAccess.Frozen m_206579_() {
        return registries;
    }

    /** getRecipeManager */
    public RecipeManager m_129894_() {
        return recipes;
    }

    /** getResourceManager */
    public ResourceManager m_177941_() {
        return resources;
    }

    /** isDedicatedServer: this one runs inside the client. */
    public boolean m_6982_() {
        return false;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }
}
